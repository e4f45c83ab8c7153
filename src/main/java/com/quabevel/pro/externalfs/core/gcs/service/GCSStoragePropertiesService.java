/*
 * Reads a connection's string properties into a GCSProperties record. The project ID is required,
 * and the authentication mode defaults to service account. The key, client and token values pass
 * through as given, for the strategies to check later, and the bucket list is parsed from a
 * comma-separated value.
 */
package com.quabevel.pro.externalfs.core.gcs.service;

import com.quabevel.pro.externalfs.api.ExternalFSOptionsRepresentation;
import com.quabevel.pro.externalfs.core.exception.PropertyNotFoundException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Reads a Google Cloud Storage connection's properties.
 */
public class GCSStoragePropertiesService {

    public static final String PROJECT_ID = "project_id";
    public static final String AUTHENTICATION = "authentication";
    public static final String SERVICE_ACCOUNT_KEY = "service_account_key";
    public static final String CLIENT_ID = "client_id";
    public static final String CLIENT_SECRET = "client_secret";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String BUCKET = "bucket";
    public static final String BUCKETS = "buckets";

    /** SERVICE_ACCOUNT signs in with a key file's JSON; USER_ACCOUNT with a user's OAuth client and refresh token. */
    public enum Authentication { SERVICE_ACCOUNT, USER_ACCOUNT }

    public record GCSProperties(String projectId, Authentication authentication, @Nullable String serviceAccountKey,
                                @Nullable String clientId, @Nullable String clientSecret, @Nullable String refreshToken,
                                List<String> buckets) {
    }

    public GCSProperties read(ExternalFSOptionsRepresentation options) {
        Map<String, String> properties = options.getProperties();
        // A missing mode means SERVICE_ACCOUNT. Any other text must match a constant name exactly,
        // so "user_account" throws IllegalArgumentException from valueOf.
        var authentication = properties.get(AUTHENTICATION) == null ? Authentication.SERVICE_ACCOUNT
                : Authentication.valueOf(properties.get(AUTHENTICATION));
        return new GCSProperties(required(properties, PROJECT_ID, "Project ID"), authentication,
                properties.get(SERVICE_ACCOUNT_KEY), properties.get(CLIENT_ID), properties.get(CLIENT_SECRET),
                properties.get(REFRESH_TOKEN), buckets(properties));
    }

    private static List<String> buckets(Map<String, String> properties) {
        // The plural key wins over the singular one when both are set.
        var list = properties.get(BUCKETS) != null ? properties.get(BUCKETS) : properties.get(BUCKET);
        // Splits on commas, trims each part and drops empty ones: " a, ,b " gives [a, b], and an
        // absent value gives an empty list. Both results are unmodifiable.
        return list == null ? List.of()
                : Arrays.stream(list.split(",")).map(String::trim).filter(b -> !b.isEmpty()).toList();
    }

    private static String required(Map<String, String> properties, String key, String label) {
        var value = properties.get(key);
        // A blank value counts as missing, and the label makes the message name the property for
        // the user.
        if (value == null || value.isBlank()) {
            throw new PropertyNotFoundException(label + " must not be empty for Google Cloud Storage");
        }
        return value;
    }
}
