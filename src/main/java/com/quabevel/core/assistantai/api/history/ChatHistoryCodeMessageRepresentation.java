/*
 * A code message of a chat: its code and the requested action.
 */
package com.quabevel.core.assistantai.api.history;

public record ChatHistoryCodeMessageRepresentation(String chatId, String messageId, String code, String action)
        implements ChatHistoryMessageRepresentation {
}
