package com.quabevel.core.assistantai.core.model.history.message;

import com.quabevel.core.assistantai.core.model.history.ChatHistoryMessage;

/** The user's request to run an action, such as explain or optimize, on code. */
public record CodeMessage(String chatId, String messageId, String code, int cursorPosition, Long createdAt, String action)
        implements ChatHistoryMessage {
}
