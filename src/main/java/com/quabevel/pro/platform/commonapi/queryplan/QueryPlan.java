package com.quabevel.pro.platform.commonapi.queryplan;

import com.quabevel.pro.platform.commonapi.queryplan.summary.QueryPlanSummary;

/**
 * A parsed plan: the node tree under a synthetic root, its totals and the raw EXPLAIN text.
 */
public record QueryPlan(QueryPlanNode rootNode, QueryPlanSummary summary, String raw) {
}
