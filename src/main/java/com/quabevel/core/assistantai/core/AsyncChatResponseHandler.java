/*
 * Callers pass a handler to receive the streamed pieces of an answer; noop serves requests whose
 * caller ignores the stream.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.core.model.ChatMessage;

/** Receives the pieces of an answer while the model streams it. */
@FunctionalInterface
public interface AsyncChatResponseHandler {

    void onPartialResponse(ChatMessage partialMessage);

    static AsyncChatResponseHandler noop() {
        return partialMessage -> {
        };
    }
}
