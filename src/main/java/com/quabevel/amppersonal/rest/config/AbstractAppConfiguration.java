/*
 * Holds the settings that every edition reads from the YAML file through Jackson: the application
 * database, the public and licence server addresses, OAuth, object store emulation, web search,
 * and the key for stored secrets. Every field except encryptionKey has a default, and the getters
 * return values as bound. The exception is getEncryptionKey, which falls back to a key file and
 * creates that file when it is missing.
 */
package com.quabevel.amppersonal.rest.config;

import com.quabevel.pro.cloudproviderauth.api.OAuthConfiguration;
import com.quabevel.pro.externalfs.config.ObjectStoreEmulatorConfig;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.core.Configuration;
import io.dropwizard.db.DataSourceFactory;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Settings every edition reads: the application database and the key that encrypts stored secrets.
 */
public class AbstractAppConfiguration extends Configuration {

    @Valid
    @NotNull
    @JsonProperty("database")
    private DataSourceFactory dataSource = new DataSourceFactory();

    /** A fixed key; when blank, the key is kept in {@link #encryptionKeyFile}, generated on first start. */
    @JsonProperty
    private String encryptionKey;

    /**
     * A relative path, like this default, resolves against the process's working directory.
     */
    @JsonProperty
    private String encryptionKeyFile = "data/encryption.key";

    /** The address users reach the server at, used in links and OAuth redirects. */
    @JsonProperty
    private String publicUrl = "http://localhost:8080";

    /** The licence server that validates and activates keys. */
    @JsonProperty
    private String licenseServerUrl = "http://localhost:8090";

    @JsonProperty
    private OAuthConfiguration oauth = new OAuthConfiguration();

    /** Local emulator endpoints that object-store file systems use instead of the cloud's. */
    @JsonProperty
    private ObjectStoreEmulatorConfig objectStoreEmulator = new ObjectStoreEmulatorConfig();

    /** The assistant's web search: subscription token and requests per second. */
    @JsonProperty
    private String braveSearchSubscriptionToken = "";

    @JsonProperty
    private int braveSearchRateLimit = 1;

    public String getBraveSearchSubscriptionToken() {
        return braveSearchSubscriptionToken;
    }

    public int getBraveSearchRateLimit() {
        return braveSearchRateLimit;
    }

    public DataSourceFactory getDataSource() {
        return dataSource;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public String getLicenseServerUrl() {
        return licenseServerUrl;
    }

    public OAuthConfiguration getOauth() {
        return oauth;
    }

    public ObjectStoreEmulatorConfig getObjectStoreEmulator() {
        return objectStoreEmulator;
    }

    /**
     * A non-blank configured key wins and no file is touched. Otherwise the file is read on every
     * call. When it does not exist, 32 bytes from SecureRandom are Base64-encoded into 44
     * characters ending in one '=' and written first, so later starts reuse the same key. The trim
     * drops surrounding whitespace such as a trailing newline added by hand.
     */
    public String getEncryptionKey() {
        if (encryptionKey != null && !encryptionKey.isBlank()) {
            return encryptionKey;
        }
        final var file = Path.of(encryptionKeyFile);
        try {
            if (!Files.exists(file)) {
                final var key = new byte[32];
                new SecureRandom().nextBytes(key);
                // The absolute form is needed because a bare file name has no parent of its own.
                // createDirectories does nothing when the folder already exists.
                Files.createDirectories(file.toAbsolutePath().getParent());
                Files.writeString(file, Base64.getEncoder().encodeToString(key), StandardCharsets.US_ASCII);
            }
            return Files.readString(file, StandardCharsets.US_ASCII).trim();
        } catch (IOException e) {
            // Any failure to create or read the file surfaces as an unchecked exception, so a
            // caller gets no key at all rather than an empty one.
            throw new UncheckedIOException("Cannot read or create the encryption key file " + file, e);
        }
    }
}
