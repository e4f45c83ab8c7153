/*
 * An explain-error message of a chat: the query, its error and its creation time.
 */
package com.quabevel.core.assistantai.api.history;

public record ChatHistoryExplainErrorMessageRepresentation(
        String chatId, String messageId, String query, String error, Long createdAt)
        implements ChatHistoryMessageRepresentation {
}
