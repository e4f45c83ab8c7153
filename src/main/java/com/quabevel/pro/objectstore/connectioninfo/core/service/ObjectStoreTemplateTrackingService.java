/*
 * Sends analytics events for object-store templates being added or removed and for assignees being
 * added to or removed from them. Each public method fixes one event name and delegates to send,
 * which builds the property map and tags the event with the current user's id. The assignee events
 * are the only ones that carry an assignee id.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Analytics events of object-store connection templates and their assignees.
 */
public class ObjectStoreTemplateTrackingService {

    /**
     * The event names are package-private constants, so code in this package can refer to the
     * events without repeating the strings.
     */
    static final String TEMPLATE_ADDED_EVENT = "OBJECT_STORE_TEMPLATE_ADDED_EVENT";
    static final String TEMPLATE_REMOVED_EVENT = "OBJECT_STORE_TEMPLATE_REMOVED_EVENT";
    static final String ASSIGNEE_ADDED_EVENT = "OBJECT_STORE_TEMPLATE_ASSIGNEE_ADDED_EVENT";
    static final String ASSIGNEE_REMOVED_EVENT = "OBJECT_STORE_TEMPLATE_ASSIGNEE_REMOVED_EVENT";

    private final TrackingService trackingService;
    private final UserClientService userClientService;

    @Inject
    public ObjectStoreTemplateTrackingService(TrackingService trackingService, UserClientService userClientService) {
        this.trackingService = trackingService;
        this.userClientService = userClientService;
    }

    public void templateAdded(String templateId, String platform) {
        send(TEMPLATE_ADDED_EVENT, templateId, platform, null);
    }

    public void templateRemoved(String templateId, String platform) {
        send(TEMPLATE_REMOVED_EVENT, templateId, platform, null);
    }

    /**
     * The assignee id travels as an event property, separate from the acting user sent with the
     * event.
     */
    public void assigneeAdded(String templateId, String platform, String assigneeId) {
        send(ASSIGNEE_ADDED_EVENT, templateId, platform, assigneeId);
    }

    public void assigneeRemoved(String templateId, String platform, String assigneeId) {
        send(ASSIGNEE_REMOVED_EVENT, templateId, platform, assigneeId);
    }

    private void send(String event, String templateId, String platform, @Nullable String assigneeId) {
        // A new map is built for each event. "assignee_id" is added only when an id is given, so
        // template added and removed events carry just template_id and platform.
        Map<String, Object> properties = new HashMap<>();
        properties.put("template_id", templateId);
        properties.put("platform", platform);
        if (assigneeId != null) {
            properties.put("assignee_id", assigneeId);
        }
        // With no current user, the event is still sent, with a null user id.
        trackingService.sendEvent(event, userClientService.currentUserId().orElse(null), properties);
    }
}
