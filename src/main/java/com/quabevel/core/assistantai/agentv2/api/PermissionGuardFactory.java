/*
 * Callers read scope to decide how often to call create.
 */
package com.quabevel.core.assistantai.agentv2.api;

/** Creates fresh guards for one model iteration or one tool call. */
public interface PermissionGuardFactory {

    Scope scope();

    PermissionGuard create();

    enum Scope {
        ITERATION,
        CALL
    }
}
