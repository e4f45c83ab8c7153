/*
 * Routes a connection's properties to the service-account or user-account strategy and returns
 * whatever credentials that strategy builds. Both storage services call it, and the strategies'
 * property errors pass through unchanged.
 */
package com.quabevel.pro.externalfs.core.gcs.authentication;

import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService.GCSProperties;
import com.google.auth.Credentials;
import com.google.inject.Inject;

/**
 * Picks the sign-in of a connection by its authentication mode.
 */
public class GoogleCloudAuthenticationService {

    private final ServiceAccountAuthenticationStrategy serviceAccount;
    private final ClientAuthenticationStrategy client;

    @Inject
    public GoogleCloudAuthenticationService(ServiceAccountAuthenticationStrategy serviceAccount,
                                            ClientAuthenticationStrategy client) {
        this.serviceAccount = serviceAccount;
        this.client = client;
    }

    public Credentials credentials(GCSProperties properties) {
        // There is no default branch, so a new Authentication constant won't compile until it is
        // handled here, and a null mode throws NullPointerException.
        return switch (properties.authentication()) {
            case SERVICE_ACCOUNT -> serviceAccount.credentials(properties);
            case USER_ACCOUNT -> client.credentials(properties);
        };
    }
}
