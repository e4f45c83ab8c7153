package com.quabevel.core.assistantai.core;

/** Search for the assistant; bound by AssistantAiModule, called by nothing in this program yet. */
public interface SearchClientService {
}
