package com.quabevel.core.assistantai.agentv2.api;

import java.util.Map;

/**
 * Overview on a tool call.
 *
 * <p>Rendering hint; use title in a tool that uses inner workflow.
 * Also used by external procedure (playbook) to explain tool usage.
 *
 */
public record ToolCallOverview(String title, String description, PhasePlan phases) {

    /**
     * Only title and phases are normalized (null becomes "" and PhasePlan.none()); description
     * stays as given.
     */
    public ToolCallOverview {
        title = title == null ? "" : title;
        phases = phases == null ? PhasePlan.none() : phases;
    }

    public static ToolCallOverview of(String description) {
        return new ToolCallOverview("", description, PhasePlan.none());
    }

    public static ToolCallOverview of(String description, PhasePlan phases) {
        return new ToolCallOverview("", description, phases);
    }

    public ToolCallOverview titled(String title) {
        return new ToolCallOverview(title, description, phases);
    }

    /** An overview for a tool that emits no chat part — nothing to
     * render, description = tool name for non-rendered logging purposes. */
    public static ToolCallOverview nothing(String toolName) {
        // Produces the same value as of(toolName), so it cannot be told apart from a
        // description-only overview.
        return of(toolName);
    }

    public Map<String, Object> asMap() {
        // Map.of rejects null values, so a null description throws NullPointerException here.
        // phases are left out of the map.
        return Map.of("title", title, "description", description);
    }
}
