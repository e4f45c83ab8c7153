package com.quabevel.team.user.core.domain.model.identity;

import java.util.Collection;
import java.util.Optional;

/**
 * Access token repository that handles persistence.
 */
public interface AccessTokenRepository {
    /**
     * Saves a token.
     *
     * @param accessToken the access token
     */
    void saveToken(AccessToken accessToken);

    /**
     * Retrieves a token by Id.
     *
     * @param id the token ID
     * @return the access token, or an empty optional if not found
     */
    Optional<AccessToken> getTokenById(String id);

    /**
     * Retrieves a Token Id that belongs to a user.
     *
     * @param userId the user ID
     * @return the Token Id mapped to the UserId specified, if any
     */
    @Deprecated(forRemoval = true)
    Optional<String> getTokenByUserId(String userId);

    /**
     * Removes a token by Id.
     *
     * @param tokenId the token ID
     */
    void removeToken(String tokenId);

    /**
     * List all access tokens.
     *
     * @return all of the access tokens.
     */
    Collection<AccessToken> listTokens();

    /**
     * Retrieve all valid tokens ids
     *
     * @return all not expired and not revoked tokens
     */
    Collection<String> listValidTokenIds();

    /**
     * Removes tokens for the given user Id.
     *
     * @param userId the user ID
     */
    void removeTokensByUserId(String userId);

    /**
     * Removes tokens for the given user Id, except specific token ID.
     *  @param userId        the user ID to use
     * @param tokenIdToKeep the token Id to keep
     */
    void removeTokensByUserIdExceptTokens(String userId, String tokenIdToKeep);

}
