/*
 * Three outcomes, two of which allow the call.
 */
package com.quabevel.core.assistantai.agentv2.api;

/** Outcome of a permission check; stored by name as a session decision. */
public enum PermissionResult {
    /** Allowed for this call only. */
    ALLOW,
    /** Allowed for the rest of the session. */
    ALLOW_SESSION,
    DENY;

    /**
     * ALLOW and ALLOW_SESSION both count as allowed here; only DENY does not.
     */
    public boolean isAllowed() {
        return this != DENY;
    }
}
