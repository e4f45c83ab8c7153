package com.quabevel.pro.license.api;

/**
 * Coarse three-tier state of a limit used by {@link LimitStateObserver} consumers to decide
 * whether the transition matters.
 */
public enum LimitNotificationState {
    /** Comfortable headroom — no immediate user-facing action required. */
    OK("ok"),

    /**
     * {@link LimitStatus#WARNING} — usage has crossed 80 % but has not reached the limit.
     */
    APPROACHING("approaching"),

    /**
     * {@link LimitUsageSnapshot#reached()} — the limit has been reached.
     */
    REACHED("reached");

    private final String id;

    LimitNotificationState(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Sort helper: returns enum-declaration order rank, for monotonic comparisons. */
    public int rank() {
        // Relies on declaration order OK < APPROACHING < REACHED. Reordering the constants breaks
        // any rank comparison.
        return ordinal();
    }

    public static LimitNotificationState of(LimitUsageSnapshot usage) {
        // Checked before status because a reached snapshot can still be HEALTHY. Features and
        // tiers are always HEALTHY, as are resource limits below the low-limit threshold.
        if (usage.reached()) {
            return REACHED;
        }
        return usage.status() == LimitStatus.WARNING ? APPROACHING : OK;
    }
}
