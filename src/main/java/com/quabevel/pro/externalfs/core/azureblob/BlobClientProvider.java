/*
 * Builds an Azure Blob service client from a connection's property map. It requires both the
 * account name and the key to be non-blank and signs requests with the shared key. Every call
 * builds a fresh client, and nothing is cached.
 */
package com.quabevel.pro.externalfs.core.azureblob;

import com.quabevel.pro.externalfs.config.ObjectStoreEmulatorConfig;
import com.quabevel.pro.externalfs.core.exception.PropertyNotFoundException;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Blob service clients of storage accounts signed in with the account key; the emulator endpoint,
 * when configured, replaces the account's own ("endpoint/account").
 */
public class BlobClientProvider {

    public static final String ACCOUNT_NAME = "account_name";
    public static final String ACCOUNT_KEY = "account_key";

    private final ObjectStoreEmulatorConfig emulatorConfig;

    @Inject
    public BlobClientProvider(ObjectStoreEmulatorConfig emulatorConfig) {
        this.emulatorConfig = emulatorConfig;
    }

    public BlobServiceClient serviceClient(Map<String, String> properties) {
        var account = required(properties, ACCOUNT_NAME, "Storage Account Name");
        var key = required(properties, ACCOUNT_KEY, "Account Key");
        // With an emulator endpoint, one trailing slash is removed and the account is appended as
        // a path segment: 'E/' with account 'acct' gives 'E/acct'. Otherwise the account's public
        // blob host is used.
        var endpoint = emulatorConfig.azureBlobEndpoint() != null
                ? emulatorConfig.azureBlobEndpoint().replaceAll("/$", "") + "/" + account
                : "https://%s.blob.core.windows.net".formatted(account);
        // The shared key credential lets blob clients derived from this one generate SAS tokens,
        // which AzureBlobFileSystem relies on for copies and presigned URIs.
        return new BlobServiceClientBuilder().endpoint(endpoint)
                .credential(new StorageSharedKeyCredential(account, key)).buildClient();
    }

    /**
     * Null and whitespace-only values both fail. The account name is checked first, so when both
     * values are missing the error names the account.
     */
    private static String required(Map<String, String> properties, String key, String label) {
        var value = properties.get(key);
        if (value == null || value.isBlank()) {
            throw new PropertyNotFoundException(label + " must not be empty for Azure Blob Storage");
        }
        return value;
    }
}
