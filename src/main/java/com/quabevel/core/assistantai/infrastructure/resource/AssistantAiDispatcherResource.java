package com.quabevel.core.assistantai.infrastructure.resource;

import com.quabevel.pro.common.resources.AutoDiscoveryResource;

/**
 * Added to the AutoDiscoveryResource set by AssistantAiModule. The assistant's calls reach it over
 * JSON-RPC (AssistantAiRpcService, AssistantAiHistoryRpcService), so it serves no path of its own.
 */
public class AssistantAiDispatcherResource implements AutoDiscoveryResource {
}
