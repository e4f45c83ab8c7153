/*
 * Builds Google user credentials from a connection's OAuth client ID, client secret and refresh
 * token, after checking that all three are present; GoogleCloudAuthenticationService calls it for
 * USER_ACCOUNT connections.
 */
package com.quabevel.pro.externalfs.core.gcs.authentication;

import com.quabevel.pro.externalfs.core.exception.PropertyNotFoundException;
import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService.GCSProperties;
import com.google.auth.Credentials;
import com.google.auth.oauth2.UserCredentials;

/**
 * Signs in as a user, with an OAuth client and the refresh token the user granted it.
 */
public class ClientAuthenticationStrategy {

    public Credentials credentials(GCSProperties properties) {
        // If any one of the three is null, this fails with PropertyNotFoundException before the
        // builder is touched.
        if (properties.clientId() == null || properties.clientSecret() == null || properties.refreshToken() == null) {
            throw new PropertyNotFoundException(
                    "Client ID, Client Secret and Refresh Token must not be empty for a Google user account");
        }
        return UserCredentials.newBuilder().setClientId(properties.clientId()).setClientSecret(properties.clientSecret())
                .setRefreshToken(properties.refreshToken()).build();
    }
}
