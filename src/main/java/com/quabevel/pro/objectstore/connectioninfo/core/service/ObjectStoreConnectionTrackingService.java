/*
 * Sends analytics events for object-store connections being added, removed and tested through the
 * shared tracking service. Each public method picks one event name and hands it to send, which
 * builds the property map and tags the event with the current user's id. Only the failed-test
 * event can carry an extra error value.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Analytics events of object-store connections.
 */
public class ObjectStoreConnectionTrackingService {

    /**
     * The event names are package-private constants, so code in this package can match events by
     * name without repeating the strings.
     */
    static final String CONNECTION_ADDED_EVENT = "OBJECT_STORE_CONNECTION_ADDED_EVENT";
    static final String CONNECTION_REMOVED_EVENT = "OBJECT_STORE_CONNECTION_REMOVED_EVENT";
    static final String CONNECTION_TEST_SUCCEEDED_EVENT = "OBJECT_STORE_CONNECTION_TEST_SUCCEEDED_EVENT";
    static final String CONNECTION_TEST_FAILED_EVENT = "OBJECT_STORE_CONNECTION_TEST_FAILED_EVENT";

    private final TrackingService trackingService;
    private final UserClientService userClientService;

    @Inject
    public ObjectStoreConnectionTrackingService(TrackingService trackingService, UserClientService userClientService) {
        this.trackingService = trackingService;
        this.userClientService = userClientService;
    }

    public void connectionAdded(String connectionId, String platform) {
        send(CONNECTION_ADDED_EVENT, connectionId, platform, null);
    }

    public void connectionRemoved(String connectionId, String platform) {
        send(CONNECTION_REMOVED_EVENT, connectionId, platform, null);
    }

    public void connectionTestSucceeded(String connectionId, String platform) {
        send(CONNECTION_TEST_SUCCEEDED_EVENT, connectionId, platform, null);
    }

    /**
     * The reason is optional: a null reason sends the same property set as the other events.
     */
    public void connectionTestFailed(String connectionId, String platform, @Nullable String reason) {
        send(CONNECTION_TEST_FAILED_EVENT, connectionId, platform, reason);
    }

    private void send(String event, String connectionId, String platform, @Nullable String error) {
        // A new map is built for each event. The "error" key is added only for a non-null reason,
        // so a failed test with no reason sends just connection_id and platform.
        Map<String, Object> properties = new HashMap<>();
        properties.put("connection_id", connectionId);
        properties.put("platform", platform);
        if (error != null) {
            properties.put("error", error);
        }
        // When there is no current user, the Optional is empty and the event is still sent, with a
        // null user id rather than being dropped.
        trackingService.sendEvent(event, userClientService.currentUserId().orElse(null), properties);
    }
}
