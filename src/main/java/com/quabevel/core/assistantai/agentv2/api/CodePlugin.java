package com.quabevel.core.assistantai.agentv2.api;

/** The plugin that lets the agent run code. */
public interface CodePlugin extends AgentV2Plugin {
}
