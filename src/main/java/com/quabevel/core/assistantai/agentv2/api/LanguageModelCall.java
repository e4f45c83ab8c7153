package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Represents a single LLM call — either streaming or synchronous structured output.
 */
public interface LanguageModelCall {

    // ── Streaming ──

    /**
     * Execute the LLM call with streaming.
     *
     * @param controller receives streaming callbacks
     */
    void chatStreaming(StreamingController controller);

    /** Context window size of the model for this call in tokens. */
    long contextWindowTokens();

    // ── Synchronous structured output ──

    /**
     * Call the LLM synchronously and return the full assistant message.
     *
     * @param cancelled reports whether the call has been cancelled
     */
    Message.Assistant chatSync(BooleanSupplier cancelled);
    /**
     * The overloads without a supplier pass one that always reports false. Calls made through them
     * cannot be cancelled that way. The same holds for the structured and list forms below.
     */
    default Message.Assistant chatSync() { return chatSync(() -> false); }

    /**
     * Call the LLM synchronously with structured output. Returns a typed object instead of a message.
     *
     * @param type the Java type to deserialize the structured output into
     * @param cancelled reports whether the call has been cancelled
     * @param <T> the return type
     * @return the deserialized structured output
     */
    <T> T chatSync(Class<T> type, BooleanSupplier cancelled);
    default <T> T chatSync(Class<T> type) { return chatSync(type, () -> false); }

    /**
     * Call the LLM synchronously with structured output into a list. Returns typed objects instead of a message.
     *
     * @param element the element type of the list to deserialize the structured output into
     * @param cancelled reports whether the call has been cancelled
     * @param <T> the element type
     * @return the deserialized list of structured outputs
     */
    <T> List<T> chatSyncList(Class<T> element, BooleanSupplier cancelled);
    default <T> List<T> chatSyncList(Class<T> element) { return chatSyncList(element, () -> false); }
}
