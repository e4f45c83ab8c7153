package com.quabevel.core.assistantai.core.openai.preference;

/** One OpenAI model: id, display name, context window in tokens and two capability flags. */
public record OpenAiModel(String id, String name, int contextWindow, boolean reasoning, boolean responsesApiOnly) {
}
