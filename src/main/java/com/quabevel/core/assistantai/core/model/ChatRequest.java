package com.quabevel.core.assistantai.core.model;

import com.quabevel.core.assistantai.core.AsyncChatResponseHandler;
import com.quabevel.core.assistantai.core.model.history.ContextResourceData;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A one-shot request as the providers get it: the user's text, the code or query it is about,
 * and for errors and plans the error message or the plan.
 */
public record ChatRequest(
        String chatId,
        @Nullable String message,
        @Nullable String code,
        @Nullable String detail,
        List<ChatMessage> history,
        List<ContextResourceData> contextResources,
        AsyncChatResponseHandler responseHandler) {
}
