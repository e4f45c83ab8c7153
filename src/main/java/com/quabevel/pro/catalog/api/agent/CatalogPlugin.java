package com.quabevel.pro.catalog.api.agent;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;

/** The agent's catalog capability: browsing, searching and editing catalog items. */
public interface CatalogPlugin extends AgentV2Plugin {
}
