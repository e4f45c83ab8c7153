/*
 * Sends analytics events for downloads, deletions and folder creation. Every public method funnels
 * into send, which builds the property map and attaches the current user id. The name and path
 * arguments callers pass are not put into any event.
 */
package com.quabevel.pro.objectstore.browser.core.tracking;

import com.quabevel.pro.objectstore.browser.api.ObjectType;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Analytics events of object-store browsing. Names and paths of objects are not sent.
 */
public class ObjectStoreBrowserTrackingService {

    /**
     * Event names are package-private so code in the same package can match on them.
     */
    static final String DOWNLOAD_STARTED_EVENT = "OBJECT_STORE_DOWNLOAD_STARTED_EVENT";
    static final String DOWNLOAD_SUCCEEDED_EVENT = "OBJECT_STORE_DOWNLOAD_SUCCEEDED_EVENT";
    static final String DOWNLOAD_FAILED_EVENT = "OBJECT_STORE_DOWNLOAD_FAILED_EVENT";
    static final String DELETE_STARTED_EVENT = "OBJECT_STORE_DELETE_STARTED_EVENT";
    static final String DELETE_SUCCEEDED_EVENT = "OBJECT_STORE_DELETE_SUCCEEDED_EVENT";
    static final String DELETE_FAILED_EVENT = "OBJECT_STORE_DELETE_FAILED_EVENT";
    static final String FOLDER_CREATED_EVENT = "OBJECT_STORE_FOLDER_CREATED_EVENT";

    private final TrackingService trackingService;
    private final UserClientService userClientService;

    @Inject
    public ObjectStoreBrowserTrackingService(TrackingService trackingService, UserClientService userClientService) {
        this.trackingService = trackingService;
        this.userClientService = userClientService;
    }

    public void sendDownloadStartedEvent(String platform, String connectionId, String path) {
        send(DOWNLOAD_STARTED_EVENT, platform, connectionId, null, null, null);
    }

    public void sendDownloadSucceedEvent(String platform, String connectionId, String name, ObjectType type, Long size) {
        send(DOWNLOAD_SUCCEEDED_EVENT, platform, connectionId, type, size, null);
    }

    public void sendDownloadFailedEvent(String platform, String connectionId, String name, String message) {
        send(DOWNLOAD_FAILED_EVENT, platform, connectionId, null, null, message);
    }

    public void sendDeleteStartedEvent(String platform, String connectionId, String name, ObjectType type) {
        send(DELETE_STARTED_EVENT, platform, connectionId, type, null, null);
    }

    public void sendDeleteSucceedEvent(String platform, String connectionId, String name, ObjectType type, Long size) {
        send(DELETE_SUCCEEDED_EVENT, platform, connectionId, type, size, null);
    }

    public void sendDeleteFailedEvent(String platform, String connectionId, String name, ObjectType type, String message) {
        send(DELETE_FAILED_EVENT, platform, connectionId, type, null, message);
    }

    public void sendFolderCreatedEvent(String platform, String connectionId) {
        send(FOLDER_CREATED_EVENT, platform, connectionId, null, null, null);
    }

    /**
     * Builds the event properties. Only platform and connection_id are always present;
     * object_type, size and error are added only when non-null.
     */
    private void send(String event, String platform, String connectionId, @Nullable ObjectType type, @Nullable Long size,
                      @Nullable String error) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("platform", platform);
        properties.put("connection_id", connectionId);
        // Example: sendDeleteFailedEvent(p, c, n, FILE, "timeout") yields {platform: p,
        // connection_id: c, object_type: "FILE", error: "timeout"} and no size.
        if (type != null) {
            properties.put("object_type", type.name());
        }
        if (size != null) {
            // The size stays a Long and is not turned into text.
            properties.put("size", size);
        }
        if (error != null) {
            properties.put("error", error);
        }
        // An absent current user is sent as a null user id.
        trackingService.sendEvent(event, userClientService.currentUserId().orElse(null), properties);
    }
}
