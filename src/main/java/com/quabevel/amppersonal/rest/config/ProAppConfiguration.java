/*
 * Adds to the shared settings the Pro edition's optional thread count for refreshing database
 * trees in the background.
 */
package com.quabevel.amppersonal.rest.config;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Settings of the Pro edition.
 */
public class ProAppConfiguration extends AbstractAppConfiguration {

    /** Threads that refresh database trees in the background; unset means half the CPUs, at least two. */
    @JsonProperty
    private Integer dbCatalogBackgroundRefreshThreadCount;

    /**
     * Returns null when the setting is absent, so callers must supply the fallback themselves.
     */
    public Integer getDbCatalogBackgroundRefreshThreadCount() {
        return dbCatalogBackgroundRefreshThreadCount;
    }
}
