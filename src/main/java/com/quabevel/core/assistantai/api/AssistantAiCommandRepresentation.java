package com.quabevel.core.assistantai.api;

/** A command the user can start a request with, such as /explain. */
public record AssistantAiCommandRepresentation(String name, String description) {
}
