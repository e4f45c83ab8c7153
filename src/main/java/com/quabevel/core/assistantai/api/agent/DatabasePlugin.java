package com.quabevel.core.assistantai.api.agent;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;

/** The agent's database capability: connections, schemas and running SQL. */
public interface DatabasePlugin extends AgentV2Plugin {
}
