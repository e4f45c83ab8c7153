/*
 * Reads a Foundry connection's option map into fixed settings and decides which credentials the S3
 * client gets. The create methods clean the options first. The constructor then passes keys,
 * region, bucket and bucket list to the parent and keeps the Foundry-specific values itself. With
 * STATIC_KEYS the parent's keys are used; otherwise the value in foundry_token, which
 * FoundrySignIn fills for OAuth, becomes the secret of basic credentials.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import com.quabevel.pro.externalfs.api.FileSystemType;
import com.quabevel.pro.externalfs.core.s3.AbstractS3CompatibleProperties;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A Foundry connection: its stack, how it signs in, and the dataset or folder RIDs entered. The
 * stack's S3-compatible endpoint is "stack URL/io/s3".
 */
public class FoundryProperties extends AbstractS3CompatibleProperties {

    static final String STACK_BASE_URL_PROP = "stack_base_url";
    static final String AUTHENTICATION_PROP = "authentication";
    static final String OAUTH_CLIENT_ID_PROP = "oauth_client_id";
    static final String OAUTH_CLIENT_SECRET_PROP = "oauth_client_secret";
    static final String FOUNDRY_TOKEN_PROP = "foundry_token";
    private static final String S3_API_PATH = "/io/s3";

    private final String stackBaseUrl;
    private final FoundryAuthType authType;
    @Nullable
    private final String oauthClientId;
    @Nullable
    private final String oauthClientSecret;
    @Nullable
    private final String foundryToken;

    private FoundryProperties(Map<String, String> options, @Nullable String bucket) {
        // Missing keys and region become empty strings. The bucket list is split on commas and
        // trimmed, so "a, b" gives [a, b], and it stays null when the option is absent.
        super(orEmpty(options.get(ACCESS_KEY_ID_PROP)), orEmpty(options.get(SECRET_ACCESS_KEY_PROP)),
                orEmpty(options.get(REGION_PROPERTY)), bucket,
                options.get(BUCKETS_PROPERTY_KEY) == null ? null
                        : Arrays.stream(options.get(BUCKETS_PROPERTY_KEY).split(",")).map(String::trim).toList());
        var url = orEmpty(options.get(STACK_BASE_URL_PROP));
        // One trailing slash is dropped, so "stack/" and "stack" both give the endpoint
        // "stack/io/s3"; a second trailing slash would remain.
        this.stackBaseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.authType = FoundryAuthType.from(options.get(AUTHENTICATION_PROP));
        this.oauthClientId = options.get(OAUTH_CLIENT_ID_PROP);
        this.oauthClientSecret = options.get(OAUTH_CLIENT_SECRET_PROP);
        this.foundryToken = options.get(FOUNDRY_TOKEN_PROP);
    }

    public static FoundryProperties create(Map<String, String> options) {
        // This overload takes the bucket from the options; the other lets a caller name a
        // different one.
        return create(options, options.get(BUCKET_PROPERTY));
    }

    public static FoundryProperties create(Map<String, String> options, @Nullable String bucket) {
        // The options are cleaned before any value is read from them.
        return new FoundryProperties(cleanConnectionProperties(options), bucket);
    }

    private static String orEmpty(@Nullable String value) {
        return value == null ? "" : value;
    }

    @Override
    public FileSystemType fileSystemType() {
        return FileSystemType.PALANTIR_FOUNDRY;
    }

    public FoundryAuthType getAuthType() {
        return authType;
    }

    @Nullable
    public String getOauthClientId() {
        return oauthClientId;
    }

    @Nullable
    public String getOauthClientSecret() {
        return oauthClientSecret;
    }

    public String stackBaseUrl() {
        return stackBaseUrl;
    }

    /**
     * The Foundry token: the personal token, or the OAuth token held for the user. Static keys
     * have none.
     */
    public Optional<String> platformApiToken() {
        // A blank token counts as none, and STATIC_KEYS ignores any token given.
        return authType == FoundryAuthType.STATIC_KEYS || foundryToken == null || foundryToken.isBlank()
                ? Optional.empty() : Optional.of(foundryToken);
    }

    @Override
    public Optional<String> serviceEndpoint() {
        // Without a stack URL there is no endpoint override.
        return stackBaseUrl.isEmpty() ? Optional.empty() : Optional.of(stackBaseUrl + S3_API_PATH);
    }

    @Override
    public boolean areCredentialsEmpty() {
        // For token sign-in, the credentials count as empty while no usable token is held, for
        // example on an OAuth connection before sign-in.
        return authType == FoundryAuthType.STATIC_KEYS ? super.areCredentialsEmpty() : platformApiToken().isEmpty();
    }

    /**
     * With a token, the S3 endpoint takes the token as the secret, with the client ID or "token"
     * as the key.
     */
    @Override
    public AWSCredentials credentials() {
        if (authType == FoundryAuthType.STATIC_KEYS) {
            return super.credentials();
        }
        // The key is the client ID when one is set, else "token". A missing token gives an empty
        // secret rather than an error.
        var key = oauthClientId == null || oauthClientId.isBlank() ? "token" : oauthClientId;
        return new BasicAWSCredentials(key, platformApiToken().orElse(""));
    }
}
