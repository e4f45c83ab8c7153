package com.quabevel.core.assistantai.core.rag.api;

/** Retrieval service of the assistant; bound by AssistantAiModule, called by nothing in this program yet. */
public interface RagService {
}
