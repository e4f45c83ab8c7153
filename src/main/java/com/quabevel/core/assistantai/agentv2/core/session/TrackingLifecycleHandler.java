/*
 * Decorates another lifecycle handler: each hook first updates this handler's state and then
 * forwards to the delegate. The state is never reset, so one instance serves one run.
 * onPromptAccepted must come before onPromptCompleted for the report to cover only this run's
 * answers.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler;
import com.quabevel.core.assistantai.agentv2.core.tracking.AgentV2TrackingService;

import java.util.List;

/**
 * Counts the tool calls of one main run and, when the prompt completes, reports the token usage of
 * the assistant messages that answered it.
 */
class TrackingLifecycleHandler extends DelegatingSessionPromptLifecircleHandler {

    private final AgentV2TrackingService trackingService;
    private final String userId;
    /**
     * Null until onPromptAccepted runs.
     */
    private String promptMessageId;
    private int toolCalls;
    private int failedToolCalls;

    TrackingLifecycleHandler(AgentV2TrackingService trackingService, String userId, PromptLifecycleHandler delegate) {
        super(delegate);
        this.trackingService = trackingService;
        this.userId = userId;
    }

    @Override
    public void onPromptAccepted(String sessionId, String runId, Message.User message) {
        promptMessageId = message.id();
        super.onPromptAccepted(sessionId, runId, message);
    }

    @Override
    public void onToolCallStarted(String toolName) {
        toolCalls++;
        super.onToolCallStarted(toolName);
    }

    @Override
    public void onToolCallFailed(String errorName, String toolName) {
        failedToolCalls++;
        super.onToolCallFailed(errorName, toolName);
    }

    /**
     * With a null promptMessageId, dropWhile drops nothing and every assistant message counts; if
     * the id is not in the history, everything is dropped and zero answers are reported. For
     * example, [user A, answer 1, user B, answer 2, answer 3] with B accepted gives answers 2 and
     * 3.
     */
    @Override
    public void onPromptCompleted(String sessionId, String runId, String userId, List<Message> history) {
        // Only the answers after this run's prompt count; earlier turns were reported by their own runs.
        List<Message.Assistant> answers = history.stream()
                .dropWhile(m -> promptMessageId != null && !m.id().equals(promptMessageId))
                .filter(Message.Assistant.class::isInstance)
                .map(Message.Assistant.class::cast)
                .toList();
        // Reports under the constructor's userId, not the parameter of the same name, which is
        // only passed on to the delegate; every sum covers only the selected answers.
        trackingService.promptCompleted(this.userId, sessionId, new AgentV2TrackingService.PromptUsage(
                answers.size(),
                answers.stream().mapToLong(a -> a.metadata().inputTokens()).sum(),
                answers.stream().mapToLong(a -> a.metadata().outputTokens()).sum(),
                answers.stream().mapToLong(a -> a.metadata().cacheReadTokens()).sum(),
                answers.stream().mapToLong(a -> a.metadata().cacheWriteTokens()).sum(),
                answers.stream().mapToDouble(a -> a.metadata().cost()).sum(),
                toolCalls, failedToolCalls));
        super.onPromptCompleted(sessionId, runId, userId, history);
    }
}
