package com.quabevel.core.assistantai.api;

/** How the assistant presents itself to the current user. */
public record AssistantPersonalityRepresentation(String displayName) {
}
