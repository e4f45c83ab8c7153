package com.quabevel.pro.platform.commonapi.capabilities.csl;

/**
 * Whether scripts in the CSL language can run on the platform.
 */
public record CslCapabilities(boolean supported) {
}
