package com.quabevel.core.assistantai.api;

/** A request to explain the execution plan a query got. */
public record AssistantAiExplainPlanRequestRepresentation(String chatId, String query, String plan) {
}
