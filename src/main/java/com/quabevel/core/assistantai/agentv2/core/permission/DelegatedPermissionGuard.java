package com.quabevel.core.assistantai.agentv2.core.permission;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.PermissionGuard;
import com.quabevel.core.assistantai.agentv2.api.PermissionRequest;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.SessionPermission;

import java.util.List;
import java.util.Map;

/**
 * Permission guard used by SubAgent.
 * Combines the own permission rules with the parent's permission ceiling.
 * Where either matches DENY, DENIED.
 * Where the ceiling matches ASK, asks through the {@link PermissionContext}.
 * Otherwise delegates to {@link RuleBasedPermissionGuard} ({@link #ownGuard}).
 * Without a ceiling, {@link #ownGuard} decides alone.
 */
public final class DelegatedPermissionGuard implements PermissionGuard {

    private final AgentConfig config;
    private final RuleBasedPermissionGuard ownGuard;

    public DelegatedPermissionGuard(AgentConfig config, String sessionId, SessionPermission sessionPermission) {
        this.config = config;
        // The own guard receives only the own rules; the ceiling is applied solely in check.
        this.ownGuard = new RuleBasedPermissionGuard(config.permissionRules(), sessionId, sessionPermission);
    }

    @Override
    public PermissionResult check(
            String toolName,
            String permissionKey,
            Map<String, Object> input,
            PermissionContext ctx) {

        // No parent ceiling: fall through to own rules
        if (config.permissionCeiling().isEmpty()) {
            return ownGuard.check(toolName, permissionKey, input, ctx);
        }

        // Argument values are stringified with String.valueOf, so null becomes "null" before
        // matching.
        PermissionRequest request = new PermissionRequest(toolName,
                input.entrySet().stream()
                        .map(e -> new PermissionRule.PermissionArgument(e.getKey(), String.valueOf(e.getValue())))
                        .toList()
        );

        // For each list, the first matching rule decides, and no match counts as ASK.
        PermissionRule.PermissionType own = matchingType(config.permissionRules(), request);
        PermissionRule.PermissionType parent = matchingType(config.permissionCeiling(), request);

        // Any DENY wins immediately
        if (own == PermissionRule.PermissionType.DENY || parent == PermissionRule.PermissionType.DENY) {
            return PermissionResult.DENY;
        }

        // Ceiling asks: use the context for user interaction
        if (parent == PermissionRule.PermissionType.ASK) {
            // The prompt key is "tool:key", e.g. ("read", "x") gives "read:x". The own guard is
            // not consulted, so an own ALLOW does not skip this prompt.
            return ctx.ask(toolName, toolName + ":" + permissionKey);
        }

        // Otherwise delegate to own guard
        return ownGuard.check(toolName, permissionKey, input, ctx);
    }

    /**
     * Rule order matters: the earliest match wins, and an unmatched request defaults to ASK, not
     * ALLOW.
     */
    private static PermissionRule.PermissionType matchingType(List<PermissionRule> rules, PermissionRequest request) {
        return rules.stream()
                .filter(rule -> rule.matches(request))
                .findFirst()
                .map(PermissionRule::type)
                .orElse(PermissionRule.PermissionType.ASK);
    }
}
