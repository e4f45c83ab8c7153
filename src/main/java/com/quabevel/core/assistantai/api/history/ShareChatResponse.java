/*
 * The result of sharing a chat: the chat's id and its share token.
 */
package com.quabevel.core.assistantai.api.history;

public record ShareChatResponse(String shareToken, String chatId) {
}
