package com.quabevel.team.semantic.api;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;

/** The semantic-layer capability for business users, who get answers without SQL (Team edition). */
public interface AutonomousSemanticLayerPlugin extends AgentV2Plugin {
}
