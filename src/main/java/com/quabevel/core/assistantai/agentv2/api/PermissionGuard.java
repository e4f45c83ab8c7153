/*
 * A guard returns one PermissionResult per tool call; when it needs the user, it calls ask for a
 * permission or confirm for content, which may be marked adjustable.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.Map;

/** Decides whether a tool call may run, asking the user through the context where needed. */
public interface PermissionGuard {

    PermissionResult check(String toolName, String permissionKey, Map<String, Object> input, PermissionContext ctx);

    /** How a guard reaches the user. */
    interface PermissionContext {

        PermissionResult ask(String toolName, String permission);

        ConfirmResult confirm(String content, boolean adjustable);
    }
}
