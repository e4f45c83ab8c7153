/*
 * Static helpers that return the current time as an Instant; both methods read the clock through
 * Instant.now.
 */
package com.quabevel.pro.common.utils;

import java.time.Instant;

public final class InstantUtil {

    private InstantUtil() {
    }

    public static Instant now() {
        return Instant.now();
    }

    /**
     * The same as now(): an Instant is a point on the UTC time line, whatever the server's zone.
     */
    public static Instant nowUTC() {
        return now();
    }
}
