/*
 * Sends tracking events about comments through TrackingService, one call per event. The caller
 * names the event for creates and actions. Mentions always use USER_MENTIONED, with one event per
 * mentioned user and the author as the acting user.
 */
package com.quabevel.comment.core.application;

import com.quabevel.pro.tracking.api.TrackingService;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/** Reports comment changes as tracking events named by the caller. */
class CommentTrackingService {

    /**
     * Event name sent for every mention, whatever else the caller tracks.
     */
    static final String USER_MENTIONED = "USER_MENTIONED";

    private final TrackingService trackingService;

    @Inject
    CommentTrackingService(final TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    void trackCommentCreate(final String event, final String type, final String userId, final String entityId, final String commentId) {
        // Map.of rejects null keys and values, so type, entityId and commentId must all be present
        // or this throws NullPointerException.
        trackingService.sendEvent(event, userId, Map.of("type", type, "entityId", entityId, "commentId", commentId));
    }

    void trackReplyCreate(final String event, final String type, final String userId, final String entityId,
                          final String parentId, final String commentId) {
        // The same rule applies here, so parentId must be non-null as well.
        trackingService.sendEvent(event, userId,
                Map.of("type", type, "entityId", entityId, "parentId", parentId, "commentId", commentId));
    }

    void trackCommentAction(final String event, final String commentId, final String userId) {
        trackingService.sendEvent(event, userId, Map.of("commentId", commentId));
    }

    void trackReplyAction(final String event, final String parentId, final String commentId, final String userId) {
        trackingService.sendEvent(event, userId, Map.of("parentId", parentId, "commentId", commentId));
    }

    /** One event per mentioned user. */
    void trackMentionedUsers(final String type, final String commentId, @Nullable final String parentId, final String entityId,
                             final String userId, final Set<String> mentionedUsers) {
        // An empty set sends no events.
        mentionedUsers.forEach(mentioned -> {
            // Built as a mutable map so that parentId can be added only when present; a null value
            // would make Map.of throw.
            final Map<String, Object> properties = new HashMap<>();
            properties.put("type", type);
            properties.put("entityId", entityId);
            properties.put("commentId", commentId);
            properties.put("mentionedUserId", mentioned);
            if (parentId != null) {
                properties.put("parentId", parentId);
            }
            trackingService.sendEvent(USER_MENTIONED, userId, properties);
        });
    }
}
