package com.quabevel.pro.license.api;

/**
 * How a {@link LicenseLimit} is expressed on the license and is being used at runtime.
 */
public enum LimitKind {

    /**
     * On-off capability. Snapshot payload: {@code reached=true/false}.
     */
    FEATURE,

    /**
     * Numeric ceiling counted against a window ({@link LimitWindow}). Snapshot payload: {@code
     * current}, {@code limit}.
     */
    QUOTA,

    /**
     * Current count vs. a maximum.
     */
    RESOURCE,

    /**
     * Subscription tier facet. Snapshot payload: {@code tier} id. {@code meetsTier(limit)} gates
     * the matching feature.
     */
    TIER,
}
