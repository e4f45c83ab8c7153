package com.quabevel.core.assistantai.core.llm.model.claude;

/**
 * Prompt format of Claude models; bound by AssistantAiModule. The messages API takes structured
 * messages, so no call formats a prompt text through it.
 */
public class ClaudePrompter {
}
