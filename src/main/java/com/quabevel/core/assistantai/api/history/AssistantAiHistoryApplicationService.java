package com.quabevel.core.assistantai.api.history;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Assistant AI-specific chat history operations.
 * Extends {@link AgentHistoryApplicationService} with list, delete, rename, messages,
 * and share lifecycle.
 */
public interface AssistantAiHistoryApplicationService extends AgentHistoryApplicationService {

    /**
     * List chats (paginated, metadata only).
     */
    List<ChatHistoryMetadataRepresentation> listChats(int page, int size);

    /**
     * Get messages starting from a given message.
     */
    Optional<List<ChatHistoryMessageRepresentation>> getMessagesFrom(String chatId, String messageIdFrom);

    /**
     * Delete a chat.
     */
    void deleteChat(String chatId);

    /**
     * Rename a chat.
     */
    void renameChat(String chatId, String newName);

    /**
     * Blocks are addressed by blockId here, but by toolCallId in patchBlockMetadata.
     */
    void renameBlock(String chatId, String messageId, String blockId, String blockName);

    void patchBlockMetadata(String chatId, String messageId, String toolCallId, Map<String, Object> metadataPatch);

    /**
     * Share a chat.
     */
    ShareChatResponse shareChat(String chatId);

    /**
     * Shared views are looked up by shareId, while revokeShare and getShareStatus take the owning
     * chatId.
     */
    SharedChatViewRepresentation getSharedChat(String shareId);

    void revokeShare(String chatId);

    ShareStatusRepresentation getShareStatus(String chatId);
}
