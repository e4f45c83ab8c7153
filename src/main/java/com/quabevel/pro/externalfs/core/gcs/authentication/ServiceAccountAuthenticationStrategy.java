/*
 * Turns a connection's service account key, held as JSON text, into Google service account
 * credentials, rejecting a missing or blank key first.
 */
package com.quabevel.pro.externalfs.core.gcs.authentication;

import com.quabevel.pro.externalfs.core.exception.PropertyNotFoundException;
import com.quabevel.pro.externalfs.core.gcs.service.GCSStoragePropertiesService.GCSProperties;
import com.google.auth.Credentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Signs in with the JSON key of a service account.
 */
public class ServiceAccountAuthenticationStrategy {

    public Credentials credentials(GCSProperties properties) {
        // Null, empty and whitespace-only keys all count as missing.
        if (properties.serviceAccountKey() == null || properties.serviceAccountKey().isBlank()) {
            throw new PropertyNotFoundException("Service Account Key must not be empty for Google Cloud Storage");
        }
        try {
            // The text is read as UTF-8 bytes, as if it came from a key file.
            return ServiceAccountCredentials.fromStream(
                    new ByteArrayInputStream(properties.serviceAccountKey().getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // Keeps the library's message and cause but makes the error unchecked, so
            // credentials() declares no IOException.
            throw new UncheckedIOException("The service account key cannot be read: " + e.getMessage(), e);
        }
    }
}
