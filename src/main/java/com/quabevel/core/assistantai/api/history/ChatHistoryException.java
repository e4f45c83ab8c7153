/*
 * Chat history failures reported over JSON-RPC under the shared assistant error code. Each static
 * factory fixes a message and a string code that clients can switch on, so the cases are told
 * apart by code, not by exception type.
 */
package com.quabevel.core.assistantai.api.history;

import com.quabevel.pro.rpc.exceptions.CodedRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/** A chat history request that cannot be served; the code tells clients which case it is. */
@JsonRpcError(code = RpcErrors.ASSISTANT_AI_ERROR_CODE)
public class ChatHistoryException extends CodedRpcException {

    /**
     * Private, so every instance comes from a factory and carries one of the known codes.
     */
    private ChatHistoryException(String message, String code) {
        super(message, code);
    }

    public static ChatHistoryException chatNotFound(String chatId) {
        // chatNotFound("c1") gives the message "Chat history with chatId c1 not found" and the
        // code "chat_not_found".
        return new ChatHistoryException("Chat history with chatId %s not found".formatted(chatId), "chat_not_found");
    }

    public static ChatHistoryException invalidChatTitle() {
        return new ChatHistoryException("Chat title must not be empty", "invalid_chat_title");
    }

    /**
     * The two sharing preconditions fail with distinct codes, "empty_chat" and "untitled_chat", so
     * a client can tell which one was not met.
     */
    public static ChatHistoryException cannotShareEmptyChat() {
        return new ChatHistoryException("A chat without messages cannot be shared", "empty_chat");
    }

    public static ChatHistoryException cannotShareUntitledChat() {
        return new ChatHistoryException("A chat without a title cannot be shared", "untitled_chat");
    }

    public static ChatHistoryException sharedChatNotAvailable() {
        return new ChatHistoryException("The shared chat is not available", "shared_chat_not_available");
    }

    public static ChatHistoryException sharedChatDeleted() {
        return new ChatHistoryException("The shared chat was deleted", "shared_chat_deleted");
    }

    public static ChatHistoryException noActiveShare(String chatId) {
        return new ChatHistoryException("Chat %s is not shared".formatted(chatId), "no_active_share");
    }
}
