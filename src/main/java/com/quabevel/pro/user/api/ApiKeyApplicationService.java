/*
 * Declares the lifecycle of API keys: issued with an expiration, then listed per user, renamed,
 * marked as used and deleted, each addressed by key id.
 */
package com.quabevel.pro.user.api;

import com.quabevel.pro.user.api.representations.ApiKeyRepresentation;
import com.quabevel.pro.user.api.representations.ApiKeyTokenRepresentation;

import java.time.Instant;
import java.util.List;

public interface ApiKeyApplicationService {

  /**
   * Returns an ApiKeyTokenRepresentation, a different type from the ApiKeyRepresentation that
   * listing returns.
   */
  ApiKeyTokenRepresentation generateApiKey(String ownerId, String subjectId, String name, String description,
                                           Instant expirationDate);

  /** Only the key's owner may delete it. */
  void deleteApiKey(String userId, String apiKeyId);

  List<ApiKeyRepresentation> getApiKeysByUserId(String userId);

  void updateApiKeyInfo(String apiKeyId, String name, String description);

  void updateApiKeyUsage(String apiKeyId);
}
