package com.quabevel.core.assistantai.agentv2.core.permission;

import com.quabevel.core.assistantai.agentv2.api.ConfirmResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;

/**
 * Per-session {@link PermissionContext} that delegates {@link #ask} to {@link SuspensionGate#askForPermission}
 * and {@link #confirm} to {@link SuspensionGate#confirm}.
 *
 * @param sessionId the session in whose name the permission is requested
 * @param parentSessionId the parent session, if any
 * @param suspensionGate parks the session and waits for the reply
 */
public record AgentPermissionContext(
        String sessionId,
        String parentSessionId,
        String userId,
        String runId,
        SuspensionGate suspensionGate)
        implements PermissionGuard.PermissionContext {

    /**
     * The permission string also serves as the cache key, so an earlier "always" for the same
     * string skips the prompt.
     */
    @Override
    public PermissionResult ask(String toolName, String permission) {
        return suspensionGate.askForPermission(sessionId, parentSessionId, userId, runId, toolName, permission);
    }

    @Override
    public ConfirmResult confirm(String content, boolean adjustable) {
        // Nothing is cached for confirmations; every call parks the session and waits.
        return suspensionGate.confirm(sessionId, parentSessionId, userId, runId, content, adjustable);
    }
}
