/*
 * Fires on a select_expr that has both a kw_distinct child and a group_by_clause child, and
 * reports the DISTINCT keyword itself without a fix.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * SELECT DISTINCT in a query that also has GROUP BY: the grouping already makes the rows distinct.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousAvoidDistinctWithGroupBy extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        // Both are looked up as children of the same select_expr, so DISTINCT and GROUP BY must
        // belong to one query to trigger the report.
        if (!node.isType("select_expr") || node.getFirstChildByType("kw_distinct") == null
            || node.getFirstChildByType("group_by_clause") == null) {
            return null;
        }
        return List.of(new TsLinterReport(this, "DISTINCT is not needed when GROUP BY is used",
            node.getFirstChildByType("kw_distinct"), null));
    }
}
