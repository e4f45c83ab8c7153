/*
 * Exposes a node's row and cost estimates, which the calculation processor sums and ranks.
 */
package com.quabevel.pro.platform.commonapi.queryplan;

import java.math.BigDecimal;

/**
 * The numbers of one node that the plan totals and percentages are computed from.
 */
public interface QueryPlanEstimatesContainer {
    BigDecimal getRows();

    BigDecimal getCost();
}
