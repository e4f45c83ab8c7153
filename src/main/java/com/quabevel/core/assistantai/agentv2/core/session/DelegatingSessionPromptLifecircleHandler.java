/*
 * Wraps another PromptLifecycleHandler and forwards each lifecycle callback to it unchanged, with
 * the same arguments. A subclass can override only the callbacks it needs, do its own work, and
 * call super to keep the chain going. Callers see the same sequence of events they would get from
 * the wrapped handler directly.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.PromptLifecycleHandler;

import java.util.List;

/**
 * Holds no state beyond the delegate, so every override here is a plain pass-through; all
 * behaviour comes from subclasses and the wrapped handler.
 */
public class DelegatingSessionPromptLifecircleHandler implements PromptLifecycleHandler {

    private final PromptLifecycleHandler delegate;

    /**
     * Protected so that only subclasses build it. The delegate is stored as given and not checked,
     * so a null delegate fails on the first callback, not here.
     */
    protected DelegatingSessionPromptLifecircleHandler(final PromptLifecycleHandler delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onPromptAccepted(String sessionId, String runId, Message.User message) {
        delegate.onPromptAccepted(sessionId, runId, message);
    }

    @Override
    public void onLoopStarted(String sessionId, String runId, String userId, List<Message> history) throws InterruptedException {
        delegate.onLoopStarted(sessionId, runId, userId, history);
    }

    @Override
    public void onLoopAborted() {
        delegate.onLoopAborted();
    }

    @Override
    public void onCompacted() {
        delegate.onCompacted();
    }

    @Override
    public void onModelResponding() {
        delegate.onModelResponding();
    }

    @Override
    public void onHistoryLoaded() {
        delegate.onHistoryLoaded();
    }

    @Override
    public void onModelThinking() {
        delegate.onModelThinking();
    }

    @Override
    public void onToolCallStarted(String toolName) {
        delegate.onToolCallStarted(toolName);
    }

    @Override
    public void onToolCallFailed(String errorName, String toolName) {
        delegate.onToolCallFailed(errorName, toolName);
    }

    @Override
    public void onToolExecute() {
        delegate.onToolExecute();
    }

    @Override
    public void onToolCallRequest() {
        delegate.onToolCallRequest();
    }

    @Override
    public void onLoopIterationFinished() {
        delegate.onLoopIterationFinished();
    }

    @Override
    public void onLoopIterationStarted() {
        delegate.onLoopIterationStarted();
    }

    @Override
    public void onLoopFinished() {
        delegate.onLoopFinished();
    }

    @Override
    public void onModelCallStart() {
        delegate.onModelCallStart();
    }

    @Override
    public void onModelCallFinished() {
        delegate.onModelCallFinished();
    }

    @Override
    public void onPromptCompleted(String sessionId, String runId, String userId, List<Message> history) {
        delegate.onPromptCompleted(sessionId, runId, userId, history);
    }
}
