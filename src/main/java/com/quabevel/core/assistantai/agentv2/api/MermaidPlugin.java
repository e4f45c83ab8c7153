package com.quabevel.core.assistantai.agentv2.api;

/** The plugin that teaches the agent to draw Mermaid diagrams. */
public interface MermaidPlugin extends AgentV2Plugin {
}
