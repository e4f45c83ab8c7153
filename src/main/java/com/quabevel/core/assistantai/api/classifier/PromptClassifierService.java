package com.quabevel.core.assistantai.api.classifier;

/** Classifies user prompts; bound by AssistantAiModule, called by nothing in this program yet. */
public interface PromptClassifierService {
}
