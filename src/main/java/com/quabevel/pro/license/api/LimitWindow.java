package com.quabevel.pro.license.api;

/**
 * Time window used to evaluate {@link LimitKind#QUOTA}-type ceilings.
 */
public enum LimitWindow {

    /**
     * Monthly window.
     */
    MONTHLY,

    /**
     * Lifetime count.
     */
    TOTAL,
}
