package com.quabevel.core.assistantai.api;

import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ContextResourceDataRepresentation;

import java.util.Collection;

/** The model's answer to an inline chat request, with the resources the request carried. */
public record AssistantAiInlineChatResponseRepresentation(
        ChatHistoryMessageRepresentation message,
        Collection<ContextResourceDataRepresentation> contextResources) {
}
