/*
 * Describes one prompt submission: a target session or parent session, the user message, system
 * extensions, resources, plugins and an optional turn directive. The compact constructor turns
 * null lists into empty ones and stores immutable copies, so the copy methods can pass lists
 * through as they are. A request with a parent session id counts as a child, and forChild leaves
 * sessionId null.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.List;

public record PromptRequest(
    String sessionId,
    String parentSessionId,
    String message,
    List<String> systemExtensions,
    List<Resource> resources,
    List<AgentV2Plugin> plugins,
    /**
     * Optional per-turn framing, set through {@link #directedBy(String)}.
     * Null for ordinary prompts.
     */
    String turnDirective
) {
    public PromptRequest {
        // List.copyOf also rejects null elements with a NullPointerException.
        systemExtensions = systemExtensions == null ? List.of() : List.copyOf(systemExtensions);
        resources = resources == null ? List.of() : List.copyOf(resources);
        plugins = plugins == null ? List.of() : List.copyOf(plugins);
    }

    public static PromptRequest defaultRequest(String sessionId, String message) {
        return defaultRequest(sessionId, message, List.of());
    }

    public static PromptRequest defaultRequest(String sessionId, String message, List<AgentV2Plugin> plugins) {
        // Ordinary requests have no parent, extensions, resources or directive.
        return new PromptRequest(sessionId, null, message, List.of(), List.of(), plugins, null);
    }

    /**
     * Child status depends only on parentSessionId, not on sessionId.
     */
    public boolean isChild() {
        return parentSessionId != null;
    }

    /**
     * Passing null yields empty extensions through the compact constructor.
     */
    public PromptRequest withSystemExtensions(List<String> extensions) {
        return new PromptRequest(sessionId, parentSessionId, message, extensions, resources, plugins, turnDirective);
    }

    public PromptRequest directedBy(String directive) {
        return new PromptRequest(sessionId, parentSessionId, message, systemExtensions, resources, plugins, directive);
    }

    public static PromptRequest forChild(String parentSessionId, String message, List<AgentV2Plugin> plugins) {
        return new PromptRequest(null, parentSessionId, message, List.of(), List.of(), plugins, null);
    }
}
