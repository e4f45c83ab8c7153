package com.quabevel.core.assistantai.api.filter;

/** Management of the assistant filters; no operation is offered to clients yet. */
public interface AssistantAiFilterApplicationService {
}
