package com.quabevel.pro.platform.commonapi.capabilities.scheduling;

/**
 * Whether scripts on the platform can be scheduled.
 */
public record SchedulingCapabilities(boolean supported) {
}
