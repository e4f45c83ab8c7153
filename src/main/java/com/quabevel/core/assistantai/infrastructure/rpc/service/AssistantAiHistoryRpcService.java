/*
 * Exposes chat-history operations over JSON-RPC. Each method forwards its named parameters
 * unchanged to the injected history application service and returns that service's result as it
 * is. The two lookup methods differ: they receive an optional result, and when it is empty they
 * throw a chat-not-found exception for the requested chat id. The service is the only state the
 * class holds.
 */
package com.quabevel.core.assistantai.infrastructure.rpc.service;

import com.quabevel.core.assistantai.api.history.AssistantAiHistoryApplicationService;
import com.quabevel.core.assistantai.api.history.ChatHistoryException;
import com.quabevel.core.assistantai.api.history.ChatHistoryMessageRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryMetadataRepresentation;
import com.quabevel.core.assistantai.api.history.ChatHistoryRepresentation;
import com.quabevel.core.assistantai.api.history.ShareChatResponse;
import com.quabevel.core.assistantai.api.history.ShareStatusRepresentation;
import com.quabevel.core.assistantai.api.history.SharedChatViewRepresentation;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

@JsonRpcService
public class AssistantAiHistoryRpcService extends AbstractJsonRpcService {

    private final AssistantAiHistoryApplicationService assistantAiHistoryService;

    @Inject
    protected AssistantAiHistoryRpcService(AssistantAiHistoryApplicationService assistantAiHistoryService) {
        // The builder has no translations registered, so the base class receives a mapping with no
        // entries of its own.
        super(exceptionMappingBuilder().build());
        this.assistantAiHistoryService = assistantAiHistoryService;
    }

    /**
     * Limit and offset go to listChats as received, with no range or sign check in this layer.
     */
    @JsonRpcMethod("get_chats")
    public List<ChatHistoryMetadataRepresentation> getChats(
            @JsonRpcParam("limit") int limit,
            @JsonRpcParam("offset") int offset) {
        return this.assistantAiHistoryService.listChats(limit, offset);
    }

    @JsonRpcMethod("get_chat")
    public ChatHistoryRepresentation getChat(@JsonRpcParam("chat_id") String chatId) {
        // getById yields an optional, and an empty one becomes
        // ChatHistoryException.chatNotFound(chatId) rather than a null result.
        return this.assistantAiHistoryService.getById(chatId)
                .orElseThrow(() -> ChatHistoryException.chatNotFound(chatId));
    }

    @JsonRpcMethod("get_messages_from")
    public ChatHistoryMessageRepresentation[] getMessagesFrom(
            @JsonRpcParam("chat_id") String chatId, @JsonRpcParam("message_id") String messageId) {
        // An empty result is reported as chat-not-found for chatId whatever message id was given.
        // A present collection is copied into an array in stream order, so three messages give an
        // array of length three.
        return this.assistantAiHistoryService.getMessagesFrom(chatId, messageId)
                .orElseThrow(() -> ChatHistoryException.chatNotFound(chatId)).stream()
                .toArray(ChatHistoryMessageRepresentation[]::new);
    }

    @JsonRpcMethod("delete_chat")
    public void deleteChat(@JsonRpcParam("chat_id") String chatId) {
        this.assistantAiHistoryService.deleteChat(chatId);
    }

    @JsonRpcMethod("rename_chat")
    public void renameChat(
            @JsonRpcParam("chat_id") String chatId,
            @JsonRpcParam("title") String title) {
        this.assistantAiHistoryService.renameChat(chatId, title);
    }

    @JsonRpcMethod("rename_block")
    public void renameBlock(
            @JsonRpcParam("chat_id") String chatId,
            @JsonRpcParam("message_id") String messageId,
            @JsonRpcParam("tool_call_id") String toolCallId,
            @JsonRpcParam("title") String title) {
        this.assistantAiHistoryService.renameBlock(chatId, messageId, toolCallId, title);
    }

    @JsonRpcMethod("patch_block_metadata")
    public void patchBlockMetadata(
            @JsonRpcParam("chat_id") String chatId,
            @JsonRpcParam("message_id") String messageId,
            @JsonRpcParam("tool_call_id") String toolCallId,
            @JsonRpcParam("patch") Map<String, Object> patch) {
        // The patch map is handed over exactly as deserialized, with its keys and values unchecked
        // here.
        this.assistantAiHistoryService.patchBlockMetadata(chatId, messageId, toolCallId, patch);
    }

    @JsonRpcMethod("share_chat")
    public ShareChatResponse shareChat(@JsonRpcParam("chat_id") String chatId) {
        return this.assistantAiHistoryService.shareChat(chatId);
    }

    /**
     * Unlike the other methods, this one is addressed by a share token rather than a chat id.
     */
    @JsonRpcMethod("get_shared_chat")
    public SharedChatViewRepresentation getSharedChat(@JsonRpcParam("share_token") String shareToken) {
        return this.assistantAiHistoryService.getSharedChat(shareToken);
    }

    @JsonRpcMethod("revoke_share")
    public void revokeShare(@JsonRpcParam("chat_id") String chatId) {
        this.assistantAiHistoryService.revokeShare(chatId);
    }

    @JsonRpcMethod("get_share_status")
    public ShareStatusRepresentation getShareStatus(@JsonRpcParam("chat_id") String chatId) {
        return this.assistantAiHistoryService.getShareStatus(chatId);
    }

    /**
     * Returns a new, empty builder on each call.
     */
    private static RpcExceptionsMappingBuilder exceptionMappingBuilder() {
        return new RpcExceptionsMappingBuilder();
    }
}
