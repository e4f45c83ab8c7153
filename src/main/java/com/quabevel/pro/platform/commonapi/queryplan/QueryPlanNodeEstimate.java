/*
 * Immutable estimate for display on a plan node. The two shorter constructors set the missing
 * percentage and extra value to null, so callers pass only what they have.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

import javax.annotation.Nullable;

/**
 * One estimate shown on a node: its display value, the plain percentage that ranks it (if any) and a
 * second display value such as a percentage with its sign.
 */
public record QueryPlanNodeEstimate(
        QueryPlanNodeEstimateType type,
        String value,
        @Nullable String percentage,
        @Nullable String extraValue) {

    public QueryPlanNodeEstimate(QueryPlanNodeEstimateType type, String value) {
        this(type, value, null, null);
    }

    public QueryPlanNodeEstimate(QueryPlanNodeEstimateType type, String value, @Nullable String percentage) {
        this(type, value, percentage, null);
    }
}
