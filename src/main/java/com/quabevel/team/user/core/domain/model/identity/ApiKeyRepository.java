/*
 * Storage contract for ApiKey records keyed by key id; ApiKeyService also uses getApiKeyById to
 * validate tokens whose JWT id is the key id.
 */
package com.quabevel.team.user.core.domain.model.identity;

import java.util.List;
import java.util.Optional;

public interface ApiKeyRepository {
    void saveApiKey(ApiKey apiKey);

    void removeApiKey(String apiKeyId);

    Optional<ApiKey> getApiKeyById(String apiKeyId);

    List<ApiKey> getApiKeysByUserId(String userId);

    void updateApiKey(String apiKeyId, String name, String description);

    void updateLastUsedAt(String apiKeyId);
}
