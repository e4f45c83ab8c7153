/*
 * Callbacks for one streaming call: text and thinking arrive as deltas, and tool calls arrive as
 * an id, a name and the parsed input.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.Map;

/** Receives the callbacks of one streaming model call. */
public interface StreamingController {

    boolean isAborted();

    void onTextDelta(String delta);

    void onThinkingDelta(String delta);

    void onToolCallRequested(String id, String name, Map<String, Object> input);

    /**
     * Carries the loop signal together with the call's token usage, split into input, output,
     * cache read and cache write, plus its cost.
     */
    void onFinished(LoopSignal signal, long inputTokens, long outputTokens,
                    long cacheReadTokens, long cacheWriteTokens, double cost);

    void onContextOverflow();

    void onError(Throwable error);

    /** Called before a failed call is tried again. */
    default void onRetrying(int attempt, Throwable cause) {
    }
}
