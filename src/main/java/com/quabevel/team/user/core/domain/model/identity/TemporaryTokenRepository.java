/*
 * Storage contract for TemporaryToken values keyed by token id, with a cancellation operation per
 * user and type.
 */
package com.quabevel.team.user.core.domain.model.identity;

import java.util.Optional;

public interface TemporaryTokenRepository {
    void save(TemporaryToken temporaryToken);

    Optional<TemporaryToken> get(String tokenId);

    void cancelUnusedTokens(String userId, TemporaryTokenType tokenType);

    void remove(String tokenId);
}
