package com.quabevel.core.assistantai.core.filter;

import com.quabevel.core.assistantai.api.filter.AssistantAiFilterApplicationService;

/** Bound for the API; it has no operations yet. */
public class AssistantAiFilterApplicationServiceImpl implements AssistantAiFilterApplicationService {
}
