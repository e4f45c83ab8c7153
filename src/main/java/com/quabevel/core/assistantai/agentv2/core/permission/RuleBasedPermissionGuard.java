/*
 * Turns the call into a PermissionRequest and lets the first matching rule decide. For ASK, or
 * when no rule matches, it falls back to the stored session decision and then to a prompt through
 * the context. It reads session decisions but never saves one.
 */
package com.quabevel.core.assistantai.agentv2.core.permission;

import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionRequest;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.SessionPermission;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Decides by the agent's own rules: the first rule that matches the call decides; ASK, or no
 * matching rule, asks the user unless the session already allowed this permission for good.
 */
public final class RuleBasedPermissionGuard implements PermissionGuard {

    private final List<PermissionRule> rules;
    private final String sessionId;
    private final SessionPermission sessionPermission;

    public RuleBasedPermissionGuard(List<PermissionRule> rules, String sessionId, SessionPermission sessionPermission) {
        // Copied, so the rule order fixed at construction stays fixed for the life of the guard.
        this.rules = List.copyOf(rules);
        this.sessionId = sessionId;
        this.sessionPermission = sessionPermission;
    }

    @Override
    public PermissionResult check(String toolName, String permissionKey, Map<String, Object> input,
                                  PermissionContext ctx) {
        // Arguments become text through String.valueOf, so a null value reads as "null" and
        // numbers read as their digits; their order follows the input map's iteration.
        PermissionRequest request = new PermissionRequest(toolName, input.entrySet().stream()
                .map(e -> new PermissionRule.PermissionArgument(e.getKey(), String.valueOf(e.getValue())))
                .toList());
        // Rule order matters: an earlier match hides every later rule, even a stricter one.
        Optional<PermissionRule> rule = rules.stream().filter(r -> r.matches(request)).findFirst();
        if (rule.isPresent() && rule.get().type() != PermissionRule.PermissionType.ASK) {
            return rule.get().evaluate(request);
        }
        // Same key as the ceiling prompt of DelegatedPermissionGuard, so one "always" covers both.
        String permission = toolName + ":" + permissionKey;
        // Only a stored ALLOW_SESSION skips the prompt; a stored ALLOW or DENY is ignored and the
        // user is asked again. For example, tool query with key write looks up query:write.
        boolean allowedBefore = sessionPermission.findPermissionDecision(sessionId, permission)
                .filter(decision -> decision == PermissionResult.ALLOW_SESSION)
                .isPresent();
        return allowedBefore ? PermissionResult.ALLOW_SESSION : ctx.ask(toolName, permission);
    }
}
