/*
 * One flag that chooses how explain plans are displayed.
 */
package com.quabevel.pro.platform.commonapi.capabilities.explain;

/**
 * Whether explain plans are shown as a plan tree; otherwise as the text the platform returns.
 */
public record ExplainCapabilities(boolean planTree) {
    /**
     * DEFAULT keeps planTree false, so plans show as returned text.
     */
    public static final ExplainCapabilities DEFAULT = new ExplainCapabilities(false);
}
