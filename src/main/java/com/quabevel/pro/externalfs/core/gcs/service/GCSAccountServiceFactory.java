/*
 * Chooses how to build a connection's Storage client. An emulator endpoint in
 * ObjectStoreEmulatorConfig overrides everything; otherwise the connection's authentication mode
 * picks the service-account or user-account service, and each of those asks
 * GoogleCloudAuthenticationService for credentials. Every call builds fresh options and so a new
 * client; nothing is cached.
 */
package com.quabevel.pro.externalfs.core.gcs.service;

import com.quabevel.pro.externalfs.config.ObjectStoreEmulatorConfig;
import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService.GCSProperties;
import com.google.cloud.NoCredentials;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.inject.Inject;

/**
 * The storage client of a connection: through the emulator when one is configured (it takes no
 * sign-in), else signed in as the connection's account.
 */
public class GCSAccountServiceFactory {

    private final ObjectStoreEmulatorConfig emulatorConfig;
    private final GCSServiceAccountService serviceAccountService;
    private final GCSUserAccountService userAccountService;

    @Inject
    public GCSAccountServiceFactory(ObjectStoreEmulatorConfig emulatorConfig, GCSServiceAccountService serviceAccountService,
                                    GCSUserAccountService userAccountService) {
        this.emulatorConfig = emulatorConfig;
        this.serviceAccountService = serviceAccountService;
        this.userAccountService = userAccountService;
    }

    public Storage storage(GCSProperties properties) {
        // When an endpoint is set, the authentication mode and any key or token are ignored, so
        // none of them are validated.
        if (emulatorConfig.gcsEndpoint() != null) {
            return StorageOptions.newBuilder().setHost(emulatorConfig.gcsEndpoint()).setProjectId(properties.projectId())
                    .setCredentials(NoCredentials.getInstance()).build().getService();
        }
        // Only this branch reaches the credential strategies and their property checks.
        return switch (properties.authentication()) {
            case SERVICE_ACCOUNT -> serviceAccountService.storage(properties);
            case USER_ACCOUNT -> userAccountService.storage(properties);
        };
    }
}
