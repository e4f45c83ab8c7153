package com.quabevel.core.assistantai.api.history;

/** One message of a chat history as clients get it: a text, code or explain-error message. */
public interface ChatHistoryMessageRepresentation {
}
