/*
 * The chat request as received from the API. Its constructor fills in a missing mode, and it
 * offers a copy method that replaces the chat id.
 */
package com.quabevel.core.assistantai.api;

import com.quabevel.core.assistantai.api.history.ContextResourceDataRepresentation;

import java.util.Collection;

public record AssistantAiChatRequestRepresentation(
        String chatId,
        AssistantAiChatMessageRepresentation message,
        PlatformMetadataRepresentation metadata,
        Collection<ContextResourceDataRepresentation> contextResources,
        boolean retryRequested,
        String aiPlatform,
        AssistantAiChatMode mode
) {
    public AssistantAiChatRequestRepresentation {
        // After this step `mode()` is never null, so a switch over it, such as the one in the chat
        // service, cannot hit a null.
        mode = mode == null ? AssistantAiChatMode.NORMAL : mode;
    }

    public AssistantAiChatRequestRepresentation withChatId(final String chatId) {
        // This compares by reference: passing the same String instance returns `this`, while an
        // equal but distinct string builds a new record with identical content.
        return this.chatId == chatId ? this : new AssistantAiChatRequestRepresentation(
                chatId, message, metadata, contextResources, retryRequested, aiPlatform, mode
        );
    }
}
