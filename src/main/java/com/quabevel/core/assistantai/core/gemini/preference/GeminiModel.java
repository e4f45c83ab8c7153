package com.quabevel.core.assistantai.core.gemini.preference;

/** One Gemini model: id, display name and context window in tokens. */
public record GeminiModel(String id, String name, long contextWindow) {
}
