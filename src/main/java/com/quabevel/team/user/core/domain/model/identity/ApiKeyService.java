/*
 * Issues and checks API keys as signed JWTs whose id claim is the stored key id, and records their
 * use as logins. createApiKey signs the token before it persists the key. Each introspection looks
 * the key up again and accepts it only while the key is unexpired and its user exists, is enabled
 * and is not deleted. Usage updates stamp the key, then pass its subject to LastLoginRecorder.
 */
package com.quabevel.team.user.core.domain.model.identity;

import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

public class ApiKeyService {
    private final JwtService jwtService;
    private final ApiKeyRepository apiKeyRepository;
    private final LastLoginRecorder lastLoginRecorder;
    private final UserRepository userRepository;

    @Inject
    public ApiKeyService(final JwtService jwtService, final ApiKeyRepository apiKeyRepository,
                         final LastLoginRecorder lastLoginRecorder, final UserRepository userRepository) {
        this.jwtService = jwtService;
        this.apiKeyRepository = apiKeyRepository;
        this.lastLoginRecorder = lastLoginRecorder;
        this.userRepository = userRepository;
    }

    @Transactional
    public String createApiKey(ApiKey apiKey) {
        // JwtService converts this LocalDateTime back to a Date with the same default zone; a null
        // expiration yields a token with no exp claim.
        LocalDateTime expirationDate = apiKey.getExpirationDate() != null ? LocalDateTime.ofInstant(apiKey.getExpirationDate(), ZoneId.systemDefault()) : null;
        // The key id becomes the JWT id, which isTokenValid later uses to find the key; the
        // subject id becomes both the subject and the userId claim.
        String authToken = jwtService.generateAuthToken(apiKey.getId(), apiKey.getSubjectId(), expirationDate);

        apiKeyRepository.saveApiKey(apiKey);

        return authToken;
    }

    @Transactional
    public TokenIntrospectionResult introspectApiKey(String token) {
        if (token == null) {
            return null;
        }

        // Nothing is cached here, so every call verifies the signature and queries both keys and
        // users.
        return jwtService.introspect(token, this::isTokenValid);
    }

    @Transactional
    public ApiKey getApiKeyById(String apiKeyId) {
        return apiKeyRepository.getApiKeyById(apiKeyId).orElse(null);
    }

    @Transactional
    public void removeApiKeyById(String apiKeyId) {
        apiKeyRepository.removeApiKey(apiKeyId);
    }

    @Transactional
    public List<ApiKey> getApiKeysByUserId(String userId) {
        return apiKeyRepository.getApiKeysByUserId(userId);
    }

    @Transactional
    public void updateApiKeyInfo(String apiKeyId, String name, String description) {
        apiKeyRepository.updateApiKey(apiKeyId, name, description);
    }

    @Transactional
    public void updateApiKeyUsage(String apiKeyId) {
        // The instant is taken before the update and handed to LastLoginRecorder, which stores it
        // at most once per five-minute window per user; a key that no longer exists records
        // nothing.
        Instant now = Instant.now();
        apiKeyRepository.updateLastUsedAt(apiKeyId);
        apiKeyRepository.getApiKeyById(apiKeyId)
                        .map(ApiKey::getSubjectId)
                        .ifPresent(subjectId -> lastLoginRecorder.record(subjectId, now));
    }

    private boolean isTokenValid(String tokenId) {
        return apiKeyRepository.getApiKeyById(tokenId)
                               .filter(t -> !t.expired())
                               .filter(this::isSubjectActive)
                               .isPresent();
    }

    /**
     * API keys live as long as their subject: once the user is disabled or deleted, every token
     * carrying their id stops working, without having to revoke them one by one.
     */
    private boolean isSubjectActive(ApiKey apiKey) {
        return userRepository.getByUserId(apiKey.getSubjectId())
                             .filter(user -> user.isEnabled() && !user.isDeleted())
                             .isPresent();
    }
}
