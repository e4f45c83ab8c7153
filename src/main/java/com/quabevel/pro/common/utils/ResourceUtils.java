/*
 * Static helper that closes an AutoCloseable and never lets a failure propagate to the caller.
 */
package com.quabevel.pro.common.utils;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * Closes the resource for cleanup paths that must not throw: a failure is logged, not raised.
     */
    public static void safeClose(Logger log, @Nullable AutoCloseable resource) {
        // A null resource is accepted and ignored, so callers can pass a field that was never
        // opened.
        if (resource == null) {
            return;
        }
        try {
            resource.close();
        } catch (Exception e) {
            log.warn("Failed to close {}", resource, e);
        }
    }
}
