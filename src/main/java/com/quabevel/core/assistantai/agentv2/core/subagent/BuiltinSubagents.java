/*
 * Supplies the fixed subagent configurations, here a single general-purpose agent. Each is built
 * with the caller's model spec and step limit, so the subagent runs on the same model and budget
 * as the agent that delegates to it.
 */
package com.quabevel.core.assistantai.agentv2.core.subagent;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;

import java.util.List;

/** The subagents every main agent can hand work to with {@code task}, on the main agent's model. */
public final class BuiltinSubagents {

    public static final String GENERAL = "general";

    private BuiltinSubagents() {
    }

    public static List<AgentConfig> all(String modelSpec, int maxSteps) {
        // The prompt tells the subagent that only its final answer reaches the other agent. This
        // matches TaskTool, which keeps only each turn's answer content.
        return List.of(AgentConfig.subagent(GENERAL,
                "General-purpose agent for researching a question or carrying out a multi-step task on its own;"
                        + " returns a summary of what it found or did.",
                List.of("""
                        You are a subagent working on one task for another agent. Do the task with the tools you \
                        have, then answer with a concise, complete report of the result; the other agent sees \
                        only this final answer."""),
                modelSpec, maxSteps, List.of()));
    }
}
