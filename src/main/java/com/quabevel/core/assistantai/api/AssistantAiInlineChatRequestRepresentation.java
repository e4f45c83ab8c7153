package com.quabevel.core.assistantai.api;

import com.quabevel.core.assistantai.api.history.ContextResourceDataRepresentation;

import java.util.Collection;

/** An instruction the user typed in the editor about the code there, with the resources attached to it. */
public record AssistantAiInlineChatRequestRepresentation(
        String chatId,
        String message,
        String code,
        String aiPlatform,
        Collection<ContextResourceDataRepresentation> contextResources) {
}
