package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.SuspensionReply;
import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

/** Broadcast to every node: the reply to a parked request; the node that holds the waiter resumes it. */
@SubtypeIdentifier(baseType = Notification.class, identifier = "agent_v2_suspension_reply_notification")
public record SuspensionReplyNotification(String requestId, SuspensionReply reply, String runId)
        implements Notification {
}
