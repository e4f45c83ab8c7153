package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

/** Broadcast to every node: the run {@code runId} of the session must stop. */
@SubtypeIdentifier(baseType = Notification.class, identifier = "agent_v2_session_aborted_notification")
public record SessionAbortedNotification(String sessionId, String runId) implements Notification {
}
