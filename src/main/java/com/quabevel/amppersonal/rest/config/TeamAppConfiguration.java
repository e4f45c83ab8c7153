/*
 * Adds to the shared settings the signing secret for access tokens and the lifetime of a login,
 * both checked by Bean Validation at startup.
 */
package com.quabevel.amppersonal.rest.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.dropwizard.util.Duration;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Settings of the Team edition: the key that signs access tokens and how long a login lasts.
 */
public class TeamAppConfiguration extends AbstractAppConfiguration {

    /** At least 32 bytes, since tokens are signed with HMAC-SHA256. */
    @NotBlank
    @JsonProperty
    private String jwtSecret;

    /**
     * Written in the YAML as a Dropwizard duration such as "8 hours"; it is eight hours when
     * absent, and an explicit null fails validation.
     */
    @NotNull
    @JsonProperty
    private Duration accessTokenLifetime = Duration.hours(8);

    public String getJwtSecret() {
        return jwtSecret;
    }

    /**
     * Converts the Dropwizard duration to java.time.Duration on each call; the 8-hour default
     * becomes PT8H.
     */
    public java.time.Duration getAccessTokenLifetime() {
        return accessTokenLifetime.toJavaDuration();
    }
}
