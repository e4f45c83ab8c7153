/*
 * Gates form a parent chain: check asks the parent first and then folds in this gate's guards in
 * list order, so extend layers more guards on top. The combined result only ever narrows, from
 * ALLOW_SESSION to ALLOW to DENY.
 */
package com.quabevel.core.assistantai.agentv2.core.permission;

import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A chain of permission guards: the parent gate's guards run first, then this gate's own. The first
 * DENY stops the chain, so a later guard never asks the user about a call that is refused anyway.
 */
public class PermissionGate {

    private final List<PermissionGuard> guards;
    private final @Nullable PermissionGate parent;

    public PermissionGate(List<PermissionGuard> guards, @Nullable PermissionGate parent) {
        // Copied, so later changes to the caller's list never reach the gate; List.copyOf also
        // rejects null guards.
        this.guards = List.copyOf(guards);
        this.parent = parent;
    }

    /** A child gate that runs this gate's guards and then the given ones. */
    public PermissionGate extend(List<PermissionGuard> moreGuards) {
        return new PermissionGate(moreGuards, this);
    }

    /**
     * DENY when any guard denies; otherwise ALLOW_SESSION only when every guard allows for the
     * session, else ALLOW.
     */
    public PermissionResult check(String toolName, String permissionKey, Map<String, Object> input,
                                  PermissionGuard.PermissionContext ctx) {
        // The root starts from ALLOW_SESSION, the widest result, which survives only if every
        // guard keeps it.
        PermissionResult result = parent == null
                ? PermissionResult.ALLOW_SESSION
                : parent.check(toolName, permissionKey, input, ctx);
        for (PermissionGuard guard : guards) {
            // Checked before each guard, so a denying parent skips every guard here; a denial by
            // the last guard is returned after the loop ends.
            if (result == PermissionResult.DENY) {
                return result;
            }
            PermissionResult own = guard.check(toolName, permissionKey, input, ctx);
            // ALLOW_SESSION never widens the result: parent ALLOW followed by guards giving
            // ALLOW_SESSION and then ALLOW still ends as ALLOW.
            if (own != PermissionResult.ALLOW_SESSION) {
                result = own;
            }
        }
        return result;
    }
}
