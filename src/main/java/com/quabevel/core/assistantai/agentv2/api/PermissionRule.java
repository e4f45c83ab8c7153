/*
 * Decides whether one rule covers a permission request. The request name must match nameGlob and,
 * when the rule has parameters, each parameter must match at least one request argument. evaluate
 * turns a match into ALLOW_SESSION or DENY. It returns null both for no match and for an ASK rule,
 * so null means this rule gives no final decision.
 */
package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.common.utils.GlobMatcher;

import java.util.List;

public record PermissionRule(String nameGlob, List<PermissionParameter> parameters, PermissionType type) {
    public record PermissionArgument(String name, String value) {}
    public record PermissionParameter(String nameGlob, String valueGlob) {
        /**
         * True when any argument matches both this parameter's name glob and its value glob; an
         * empty argument list never matches.
         */
        public boolean matches(List<PermissionArgument> argument) {
            return argument.stream().anyMatch(this::matches);
        }
        public boolean matches(PermissionArgument argument) {
            return GlobMatcher.matches(nameGlob(), argument.name()) && GlobMatcher.matches(valueGlob(), argument.value());
        }
    }

    public enum PermissionType {
        ALLOW, DENY, ASK
    }

    public static final PermissionRule ALLOW_ALL = new PermissionRule("*", List.of(), PermissionType.ALLOW);

    public PermissionRule(String nameGlob, PermissionType type) {
        this(nameGlob, List.of(), type);
    }

    public boolean matches(PermissionRequest request) {
        if (!GlobMatcher.matches(nameGlob, request.name())) {
            return false;
        }

        return parameters.isEmpty() || allParametersMatch(request.arguments());
    }

    public PermissionResult evaluate(PermissionRequest request) {
        if (!matches(request)) {
            return null;
        }

        return switch (type) {
            case ALLOW -> PermissionResult.ALLOW_SESSION;
            case DENY -> PermissionResult.DENY;
            // ASK yields null, the same result as no match.
            case ASK -> null;
        };
    }

    private boolean allParametersMatch(List<PermissionArgument> arguments) {
        return parameters.stream().allMatch(param -> param.matches(arguments));
    }
}
