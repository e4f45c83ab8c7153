/*
 * Maps each assistant action to a fixed tracking event name and sends it through TrackingService.
 * The current user's id is looked up at send time. The SQL actions and answer regeneration take
 * TrackingParameters and convert them with toProperties. The chat-sharing events take a ready
 * property map and pass it unchanged.
 */
package com.quabevel.core.assistantai.core.tracking;

import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.UserClientService;
import com.google.inject.Inject;

import java.util.Map;

/** Sends the assistant's usage events, each on behalf of the current user. */
public class AssistantAiTrackingService {

    private final TrackingService trackingService;
    private final UserClientService userClientService;

    @Inject
    public AssistantAiTrackingService(final TrackingService trackingService, final UserClientService userClientService) {
        this.trackingService = trackingService;
        this.userClientService = userClientService;
    }

    public void sendExplainSQLEvent(final TrackingParameters parameters) {
        // Event names are plain strings, so renaming one changes what the tracking side receives.
        send("AI_ASSISTANT_EXPLAIN_SQL", parameters.toProperties());
    }

    public void sendOptimizeSQLEvent(final TrackingParameters parameters) {
        send("AI_ASSISTANT_OPTIMIZE_SQL", parameters.toProperties());
    }

    public void sendExplainErrorEvent(final TrackingParameters parameters) {
        send("AI_ASSISTANT_EXPLAIN_ERROR", parameters.toProperties());
    }

    public void sendExplainPlanEvent(final TrackingParameters parameters) {
        send("AI_ASSISTANT_EXPLAIN_PLAN", parameters.toProperties());
    }

    public void sendAnswerRegeneratedEvent(final TrackingParameters parameters) {
        send("AI_ASSISTANT_ANSWER_REGENERATED", parameters.toProperties());
    }

    /**
     * The caller's map is passed unchanged. The user id is not added to the properties, only
     * passed as the separate argument.
     */
    public void sendChatSharedEvent(final Map<String, ?> properties) {
        send("AI_ASSISTANT_CHAT_SHARED", properties);
    }

    public void sendSharedChatAccessDeniedEvent(final Map<String, ?> properties) {
        send("AI_ASSISTANT_SHARED_CHAT_ACCESS_DENIED", properties);
    }

    public void sendSharedChatViewedEvent(final Map<String, ?> properties) {
        send("AI_ASSISTANT_SHARED_CHAT_VIEWED", properties);
    }

    public void sendChatShareRevokedEvent(final Map<String, ?> properties) {
        send("AI_ASSISTANT_CHAT_SHARE_REVOKED", properties);
    }

    private void send(final String event, final Map<String, ?> properties) {
        // The user id is read on every send and never cached. With no current user, null is passed
        // as the id.
        trackingService.sendEvent(event, userClientService.currentUserId().orElse(null), properties);
    }
}
