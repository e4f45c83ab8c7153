/*
 * Builds one list from the GROUP BY items and the leading expression of each ORDER BY element of a
 * select_expr, in that order. The first entry's kind (number literal or not) becomes the standard,
 * and every reference of the other kind is reported without a fix.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * GROUP BY and ORDER BY of one query refer to columns either all by position (a number) or all by name; the
 * references that differ from the first one are reported.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousColumnReferences extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("select_expr")) {
            return null;
        }
        List<CslNode> references = new ArrayList<>();
        CslNode groupBy = node.getFirstChildByType("group_by_clause");
        if (groupBy != null) {
            references.addAll(SqlLintUtils.namedChildren(groupBy));
        }
        CslNode orderBy = node.getFirstChildByType("order_by_clause");
        if (orderBy != null) {
            for (CslNode element : orderBy.getChildrenByType("order_by_element")) {
                // Only the first named child of each ORDER BY element is taken as the referenced
                // column.
                references.add(SqlLintUtils.namedChildren(element).getFirst());
            }
        }
        if (references.isEmpty()) {
            return null;
        }
        // With GROUP BY 1, name ORDER BY 2, the first reference is a number, so positional is true
        // and only name is reported. If GROUP BY began with name, then 1 and 2 would be reported
        // instead.
        boolean positional = references.getFirst().isType("number_literal");
        return references.stream()
            .filter(reference -> reference.isType("number_literal") != positional)
            .map(reference -> new TsLinterReport(this, positional
                ? "Reference columns by position, as the first GROUP BY/ORDER BY column does"
                : "Reference columns by name, as the first GROUP BY/ORDER BY column does", reference, null))
            .toList();
    }
}
