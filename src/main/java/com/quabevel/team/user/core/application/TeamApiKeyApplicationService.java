/*
 * Creates, lists, renames, deletes and records use of API keys, handing storage to ApiKeyService.
 * generateApiKey builds an ApiKey around a newly generated id. The returned representation pairs
 * that id with whatever createApiKey returns. deleteApiKey loads the key first and removes it only
 * when the caller's user id equals the key's owner id; the other methods pass their arguments
 * straight through.
 */
package com.quabevel.team.user.core.application;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.user.api.ApiKeyApplicationService;
import com.quabevel.pro.user.api.exceptions.ApiKeyNotFoundException;
import com.quabevel.pro.user.api.representations.ApiKeyRepresentation;
import com.quabevel.pro.user.api.representations.ApiKeyTokenRepresentation;
import com.quabevel.team.user.core.domain.model.identity.ApiKey;
import com.quabevel.team.user.core.domain.model.identity.ApiKeyService;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.util.List;

public class TeamApiKeyApplicationService implements ApiKeyApplicationService {
    /**
     * Filled with the requested key id when a lookup comes back null.
     */
    private static final String API_KEY_NOT_FOUND_MESSAGE = "Api key with id '%s' not found";

    private final IdGenerator idGenerator;
    private final ApiKeyService apiKeyService;

    @Inject
    public TeamApiKeyApplicationService(final IdGenerator idGenerator,
                                        final ApiKeyService apiKeyService) {
        this.idGenerator = idGenerator;
        this.apiKeyService = apiKeyService;
    }

    @Override
    public ApiKeyTokenRepresentation generateApiKey(final String ownerId, final String subjectId, final String name,
                                                    final String description, final Instant expirationDate) {
        // This generated id becomes the key's id and is also returned to the caller alongside the
        // created key.
        final String tokenId = idGenerator.generate();
        // The creation time uses LocalDateTime.now(), so it follows the JVM default time zone,
        // while the expiration date is an Instant.
        final ApiKey apiKey = new ApiKey(tokenId, ownerId, subjectId, name, description, expirationDate, false,
                LocalDateTime.now(), null);

        return new ApiKeyTokenRepresentation(tokenId, apiKeyService.createApiKey(apiKey));
    }

    @Override
    public void deleteApiKey(final String userId, final String apiKeyId) {
        final ApiKey apiKey = apiKeyService.getApiKeyById(apiKeyId);
        // A missing key is reported as ApiKeyNotFoundException before any owner check.
        if (apiKey == null) {
            throw new ApiKeyNotFoundException(API_KEY_NOT_FOUND_MESSAGE.formatted(apiKeyId));
        }

        // Only the owner id counts here. A key whose subject is the caller but whose owner is
        // someone else is refused with PermissionDeniedException.
        if (userId.equals(apiKey.getOwnerId())) {
            apiKeyService.removeApiKeyById(apiKeyId);
        } else {
            throw new PermissionDeniedException("Current user is not allowed to delete the API KEY");
        }
    }

    @Override
    public List<ApiKeyRepresentation> getApiKeysByUserId(final String userId) {
        // Each key is copied field by field into a representation, including the last-used time.
        // toList() returns an unmodifiable list.
        return apiKeyService.getApiKeysByUserId(userId)
                .stream()
                .map(apiKey -> new ApiKeyRepresentation(apiKey.getId(), apiKey.getOwnerId(), apiKey.getSubjectId(),
                        apiKey.getName(), apiKey.getDescription(), apiKey.getExpirationDate(), apiKey.getLastUsedAt()))
                .toList();
    }

    @Override
    public void updateApiKeyInfo(final String apiKeyId, final String name, final String description) {
        // Unlike deleteApiKey, this takes no user id and does no owner comparison here.
        apiKeyService.updateApiKeyInfo(apiKeyId, name, description);
    }

    @Override
    public void updateApiKeyUsage(final String apiKeyId) {
        apiKeyService.updateApiKeyUsage(apiKeyId);
    }
}
