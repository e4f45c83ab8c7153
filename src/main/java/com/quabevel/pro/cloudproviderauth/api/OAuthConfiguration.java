/*
 * Holds the polling limits for reading an OAuth code, read from JSON configuration with defaults.
 */
package com.quabevel.pro.cloudproviderauth.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/** How long a cloud sign-in waits for the OAuth redirect to bring its code, and how often it looks. */
public class OAuthConfiguration {
    /**
     * With the defaults, a wait lasts 120 000 ms and checks every 500 ms, which allows at most
     * about 240 checks.
     */
    @JsonProperty
    private int readCodeTimeoutInMilliseconds = 120_000;

    @JsonProperty
    private int delayBetweenCodeChecksInMilliseconds = 500;

    public int getReadCodeTimeoutInMilliseconds() {
        return readCodeTimeoutInMilliseconds;
    }

    public int getDelayBetweenCodeChecksInMilliseconds() {
        return delayBetweenCodeChecksInMilliseconds;
    }
}
