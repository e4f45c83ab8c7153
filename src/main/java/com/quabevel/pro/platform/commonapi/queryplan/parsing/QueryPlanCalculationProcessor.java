/*
 * Computes plan-level numbers from the success nodes' estimate containers: summed rows and cost, a
 * summary with the node count, percentages, and the nodes tied at the highest positive rows or
 * cost. Every method reads values through a getter function, so rows and cost share the same
 * summing and maximum logic.
 */
package com.quabevel.pro.platform.commonapi.queryplan.parsing;

import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanEstimatesContainer;
import com.quabevel.pro.platform.commonapi.queryplan.QueryPlanSuccessNode;
import com.quabevel.pro.platform.commonapi.queryplan.summary.QueryPlanSummary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Function;

/**
 * Totals, percentages and the costliest/largest nodes of a parsed plan.
 */
public class QueryPlanCalculationProcessor<N extends QueryPlanSuccessNode<E>, E extends QueryPlanEstimatesContainer> {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * Percentages are rounded half-up to two decimals; for example, 1 of 3 gives 33.33 and 2 of 3
     * gives 66.67.
     */
    private static final int PERCENTAGE_SCALE = 2;

    public BigDecimal getTotalRows(List<N> nodes) {
        return sum(nodes, E::getRows);
    }

    public BigDecimal getTotalCost(List<N> nodes) {
        return sum(nodes, E::getCost);
    }

    /**
     * The share of value in total. With a zero total every node gets the same share of 100 / nodeCount.
     */
    public BigDecimal getPercentage(BigDecimal value, BigDecimal total, BigDecimal nodeCount) {
        // signum is used instead of equals, because BigDecimal.equals compares scale and would
        // treat 0.00 as different from 0. Example: a total of 0 over 3 nodes gives each node
        // 33.33, and 0 nodes give zero instead of dividing by zero.
        if (total.signum() == 0) {
            return nodeCount.signum() == 0
                    ? BigDecimal.ZERO
                    : HUNDRED.divide(nodeCount, PERCENTAGE_SCALE, RoundingMode.HALF_UP);
        }
        // Example: a value of 25 out of a total of 200 gives 2500 / 200 = 12.50.
        return value.multiply(HUNDRED).divide(total, PERCENTAGE_SCALE, RoundingMode.HALF_UP);
    }

    public QueryPlanSummary createSummary(List<N> nodes) {
        return new QueryPlanSummary(nodes.size(), getTotalRows(nodes), getTotalCost(nodes));
    }

    /**
     * The nodes with the highest positive cost; none when every cost is zero.
     */
    public List<N> getCostliestTaggedNodes(List<N> nodes) {
        return withMaximum(nodes, E::getCost);
    }

    /**
     * The nodes with the most rows; none when every row count is zero.
     */
    public List<N> getLargestTaggedNodes(List<N> nodes) {
        return withMaximum(nodes, E::getRows);
    }

    private BigDecimal sum(List<N> nodes, Function<E, BigDecimal> value) {
        // An empty list sums to zero.
        return nodes.stream()
                .map(node -> value.apply(node.getEstimatesContainer()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private List<N> withMaximum(List<N> nodes, Function<E, BigDecimal> value) {
        // An empty list falls back to zero, which the next check turns into no nodes.
        BigDecimal max = nodes.stream()
                .map(node -> value.apply(node.getEstimatesContainer()))
                .max(BigDecimal::compareTo)
                .orElse(BigDecimal.ZERO);
        // A zero or negative maximum returns no nodes, so a plan whose estimates are all zero
        // highlights nothing.
        if (max.signum() <= 0) {
            return List.of();
        }
        // compareTo is used, so 5 and 5.0 both count as the maximum, and every tied node is
        // returned; for example, costs 3, 7 and 7 return both nodes at 7.
        return nodes.stream()
                .filter(node -> value.apply(node.getEstimatesContainer()).compareTo(max) == 0)
                .toList();
    }
}
