/*
 * A store of PermissionResult values addressed by session id and permission key: a result saved
 * under a pair is found again by the same pair.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.Optional;

/** Permission decisions remembered per session, keyed by the permission key. */
public interface SessionPermission {

    Optional<PermissionResult> findPermissionDecision(String sessionId, String permission);

    void savePermissionDecision(String sessionId, String permission, PermissionResult result);
}
