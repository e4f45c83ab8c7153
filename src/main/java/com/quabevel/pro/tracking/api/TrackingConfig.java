package com.quabevel.pro.tracking.api;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Events are sent on this executor, so a caller never waits for the analytics sink.
 */
public record TrackingConfig(ScheduledExecutorService executorService) {
}
