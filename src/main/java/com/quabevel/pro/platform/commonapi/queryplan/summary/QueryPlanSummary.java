/*
 * Totals of a plan: the number of nodes, the summed rows and the summed cost.
 */
package com.quabevel.pro.platform.commonapi.queryplan.summary;

import java.math.BigDecimal;

public record QueryPlanSummary(int nodeCount, BigDecimal totalRows, BigDecimal totalCost) {
}
