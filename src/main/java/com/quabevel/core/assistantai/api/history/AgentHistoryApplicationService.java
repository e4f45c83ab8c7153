package com.quabevel.core.assistantai.api.history;

import java.util.Optional;

/** The chat history operations the agent chat needs. */
public interface AgentHistoryApplicationService {

    /** The current user's chat, or empty when it does not exist or belongs to someone else. */
    Optional<ChatHistoryRepresentation> getById(String id);

    /** Drops the message and everything after it, for a regenerated answer. */
    void truncateChatFrom(String chatId, String messageId);
}
