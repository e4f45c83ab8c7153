package com.quabevel.core.assistantai.agentv2.api;

/**
 * Request of suggestion category (producer). The {@code mode} carries the requested mode
 * of the client. An unknown value matches none of the known modes in {@code isMode}.
 */
public record SuggestionRequest(String mode, String sessionId) {

    /**
     * The two known mode names; isMode compares against them case-insensitively.
     */
    public static final String NORMAL = "NORMAL";
    public static final String PLAYBOOK = "PLAYBOOK";

    /** Whether this request is for the given mode (case-insensitive). */
    public boolean isMode(String name) {
        // Called on name, so a null mode yields false rather than an exception, while a null name
        // throws.
        return name.equalsIgnoreCase(mode);
    }
}
