/*
 * Declares the single call that reports a named analytics event; the user and the properties may
 * both be absent.
 */
package com.quabevel.pro.tracking.api;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Usage analytics: named events with the acting user and free-form properties.
 */
public interface TrackingService {

    void sendEvent(String eventName, @Nullable String userId, @Nullable Map<String, ?> properties);
}
