package com.quabevel.core.assistantai.api;

/** AI over record sets; bound by AssistantAiModule, called by nothing in this program yet. */
public interface RecordsetAiService {
}
