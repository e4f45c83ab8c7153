/*
 * Keeps a counter of identical calls for the life of the guard, and switches from allowing to
 * asking once a count reaches THRESHOLD.
 */
package com.quabevel.core.assistantai.agentv2.core.permission;

import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Catches a model that repeats itself: from the third identical call (same tool, same arguments)
 * in one iteration on, the user is asked whether the agent may go on. A fresh guard is made for
 * each iteration.
 */
public final class DoomLoopGuard implements PermissionGuard {

    static final int THRESHOLD = 3;

    private final Map<List<Object>, Integer> seen = new HashMap<>();

    @Override
    public PermissionResult check(String toolName, String permissionKey, Map<String, Object> input,
                                  PermissionContext ctx) {
        // The key pairs the tool name with the argument map, and map equality ignores entry order.
        // Counts 1 and 2 pass; count 3 and every later repeat ask again.
        int count = seen.merge(List.of(toolName, input), 1, Integer::sum);
        if (count < THRESHOLD) {
            // ALLOW_SESSION rather than ALLOW, so inside a PermissionGate this guard does not
            // narrow the result for calls below the threshold.
            return PermissionResult.ALLOW_SESSION;
        }
        return ctx.ask(toolName, "doom_loop:" + toolName);
    }
}
