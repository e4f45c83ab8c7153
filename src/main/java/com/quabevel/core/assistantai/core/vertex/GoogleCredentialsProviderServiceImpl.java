/*
 * Parses the key's JSON from its UTF-8 bytes into Google credentials scoped to the cloud platform
 * and returns a current access token.
 */
package com.quabevel.core.assistantai.core.vertex;

import com.google.auth.oauth2.GoogleCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Exchanges the service account key (JSON content) for a cloud-platform access token. */
public class GoogleCredentialsProviderServiceImpl implements GoogleCredentialsProviderService {

    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

    @Override
    public String getAccessToken(final String serviceAccountKey) throws IOException {
        final GoogleCredentials credentials = GoogleCredentials
                .fromStream(new ByteArrayInputStream(serviceAccountKey.getBytes(StandardCharsets.UTF_8)))
                .createScoped(CLOUD_PLATFORM_SCOPE);
        // Freshly parsed credentials hold no token yet, so this fetches one before it is read.
        credentials.refreshIfExpired();
        return credentials.getAccessToken().getTokenValue();
    }
}
