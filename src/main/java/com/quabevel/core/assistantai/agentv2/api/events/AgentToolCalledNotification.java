package com.quabevel.core.assistantai.agentv2.api.events;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

import javax.annotation.Nullable;

/**
 * Notification emitted when the agent called a tool. The event is informational: it allows the
 * consumer to surface a compact list of the agent's actions to the user.
 *
 * <p>The {@link #action()} is free-text describing what the agent did; {@link #GENERIC_ACTION} is
 * the fallback label. The target may be null for an unknown subject.
 */
@SubtypeIdentifier(
        baseType = Notification.class,
        identifier = "agent_v2_tool_called_notification")
public record AgentToolCalledNotification(
        String userId,
        String sessionId,
        String action,
        @Nullable String target,
        Outcome outcome) implements Notification {

    /** Fallback action when the caller has no meaningful label for what the agent did. */
    public static final String GENERIC_ACTION = "AI action";

    /**
     * Carries only the coarse result, with no error text or output, so the notification stays
     * compact for listing.
     */
    public enum Outcome {
        SUCCESS,
        DENIED,
        ERROR
    }
}
