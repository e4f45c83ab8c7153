/*
 * Values collected in the features set of PlatformCapabilities to turn editor actions on.
 */
package com.quabevel.pro.platform.commonapi.capabilities;

/**
 * Features of the query editor a platform supports.
 */
public enum PlatformFeatures {
    RUN_BATCHES,
    EXPLAIN_PLAN,
    RUN_AS_IS,
    SAVE_TO_TABLE
}
