/*
 * Turns the usage totals of one finished prompt into a single tracking event. The event is sent
 * under a fixed event name for the given user, with the session id and every PromptUsage field as
 * properties.
 */
package com.quabevel.core.assistantai.agentv2.core.tracking;

import com.quabevel.pro.tracking.api.TrackingService;
import com.google.inject.Inject;

import java.util.Map;

/** Reports each finished agent prompt, with its token usage and tool calls, as a usage event. */
public class AgentV2TrackingService {

    static final String PROMPT_COMPLETED = "AI_AGENT_PROMPT_COMPLETED";

    private final TrackingService trackingService;

    @Inject
    public AgentV2TrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    public void promptCompleted(String userId, String sessionId, PromptUsage usage) {
        // Map.of rejects null keys and values, so a null sessionId throws here instead of sending
        // an event. The usage fields are boxed primitives and are never null. The nine entries
        // stay within Map.of's ten-pair limit.
        trackingService.sendEvent(PROMPT_COMPLETED, userId, Map.of(
                "sessionId", sessionId,
                "steps", usage.steps(),
                "inputTokens", usage.inputTokens(),
                "outputTokens", usage.outputTokens(),
                "cacheReadTokens", usage.cacheReadTokens(),
                "cacheWriteTokens", usage.cacheWriteTokens(),
                "cost", usage.cost(),
                "toolCalls", usage.toolCalls(),
                "failedToolCalls", usage.failedToolCalls()));
    }

    /** What one prompt used, summed over its model calls. */
    public record PromptUsage(int steps, long inputTokens, long outputTokens, long cacheReadTokens,
                              long cacheWriteTokens, double cost, int toolCalls, int failedToolCalls) {
    }
}
