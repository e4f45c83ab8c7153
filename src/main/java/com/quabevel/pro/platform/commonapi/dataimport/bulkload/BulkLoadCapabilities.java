/*
 * Flags whether a platform supports bulk loading; DEFAULT says it does not.
 */
package com.quabevel.pro.platform.commonapi.dataimport.bulkload;

public record BulkLoadCapabilities(boolean supported) {
    public static final BulkLoadCapabilities DEFAULT = new BulkLoadCapabilities(false);
}
