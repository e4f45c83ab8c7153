package com.quabevel.core.assistantai.core.model.history.message;

import com.quabevel.core.assistantai.core.model.history.ChatHistoryMessage;

/** The user's request to explain an error the query gave. */
public record ExplainErrorMessage(String chatId, String messageId, String query, Long createdAt, String error)
        implements ChatHistoryMessage {
}
