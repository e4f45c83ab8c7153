/*
 * Builds a Storage client for the connection's project, signed in with credentials from
 * GoogleCloudAuthenticationService. GCSAccountServiceFactory calls it for SERVICE_ACCOUNT
 * connections, so those credentials come from the service account key.
 */
package com.quabevel.pro.externalfs.core.gcs.service;

import com.quabevel.pro.externalfs.core.gcs.authentication.GoogleCloudAuthenticationService;
import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService.GCSProperties;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.inject.Inject;

/**
 * Storage clients of connections that sign in with a service account.
 */
public class GCSServiceAccountService {

    private final GoogleCloudAuthenticationService authenticationService;

    @Inject
    public GCSServiceAccountService(GoogleCloudAuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    public Storage storage(GCSProperties properties) {
        // A missing or unreadable key fails while the client is being built, before any request is
        // made.
        return StorageOptions.newBuilder().setProjectId(properties.projectId())
                .setCredentials(authenticationService.credentials(properties)).build().getService();
    }
}
