/*
 * Pairs a structured prompt's typed value with its prompt history.
 */
package com.quabevel.core.assistantai.agentv2.api;

public record StructuredPromptResponse<T>(PromptHistory history, T value) {
}
