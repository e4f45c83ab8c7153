/*
 * Implementations override only the stages they need, and NOOP is a ready instance that does
 * nothing. The callbacks for accepting, starting and completing a prompt carry session, run and,
 * for start and completion, user ids. The stage callbacks in between carry no arguments, except
 * tool and error names.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

/**
 * Callbacks for the stages of prompt orchestration; every callback defaults to a no-op.
 */
public interface PromptLifecycleHandler {

    PromptLifecycleHandler NOOP = new PromptLifecycleHandler() {};

    default void onPromptAccepted(String sessionId, String runId, Message.User message) {}

    /**
     * The only callback declared to throw InterruptedException, so an implementation may block
     * here and callers must handle interruption.
     */
    default void onLoopStarted(String sessionId, String runId, String userId, List<Message> history) throws InterruptedException {}

    default void onLoopAborted() {}

    default void onCompacted() {}

    default void onModelResponding() {}

    default void onHistoryLoaded() {}

    default void onModelThinking() {}

    default void onToolCallStarted(String toolName) {}

    default void onToolCallFailed(String errorName, String toolName) {}

    default void onToolExecute() {}

    default void onToolCallRequest() {}

    default void onLoopIterationFinished() {}

    default void onLoopIterationStarted() {}

    default void onLoopFinished() {}

    default void onModelCallStart() {}

    default void onModelCallFinished() {}

    default void onPromptCompleted(String sessionId, String runId, String userId, List<Message> history) {}
}
