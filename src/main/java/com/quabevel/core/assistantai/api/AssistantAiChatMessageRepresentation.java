package com.quabevel.core.assistantai.api;

/** The user's message of a chat request; the id is set when an earlier message is regenerated. */
public record AssistantAiChatMessageRepresentation(String id, String content) {
}
