package com.quabevel.team.semantic.api;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;

/** The agent's semantic-layer capability for technical users (Team edition). */
public interface SemanticLayerPlugin extends AgentV2Plugin {
}
