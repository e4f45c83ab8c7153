/*
 * Parses the sign-in mode of a Foundry connection.
 */
package com.quabevel.pro.externalfs.core.s3.foundry;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * How a Foundry connection signs in: OAuth for the user, a personal token, or S3 access keys.
 */
public enum FoundryAuthType {
    OAUTH,
    PERSONAL_TOKEN,
    STATIC_KEYS;

    /**
     * A connection that names no mode signs in with OAuth, the editor's default.
     */
    public static FoundryAuthType from(@Nullable String value) {
        // The value is trimmed and upper-cased, so " personal_token " gives PERSONAL_TOKEN; an
        // unknown name makes valueOf throw IllegalArgumentException.
        return value == null || value.isBlank() ? OAUTH : valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
