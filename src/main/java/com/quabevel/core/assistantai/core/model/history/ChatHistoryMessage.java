package com.quabevel.core.assistantai.core.model.history;

/** A message as the chat history holds it. */
public interface ChatHistoryMessage {
}
