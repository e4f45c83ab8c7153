/*
 * Scans the direct children of a from_clause for a comma followed by a from_item and reports each
 * such item. The fix replaces the comma with CROSS JOIN. Items holding a function call or LATERAL
 * are skipped.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Tables listed with commas in FROM ({@code FROM a, b}) are cross joined; say so with CROSS JOIN. Table functions
 * (UNNEST, LATERAL …) after a comma read the tables before them and are left alone.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousAvoidImplicitCrossJoin extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("from_clause")) {
            return null;
        }
        List<TsLinterReport> result = new ArrayList<>();
        List<CslNode> children = node.getAllChildren();
        // Starts at 1 because the comma is looked for at i and the item at i + 1, and stops one
        // short of the end so that i + 1 is always a valid index. With children [a, ",", b] only i
        // = 1 is checked.
        for (int i = 1; i + 1 < children.size(); i++) {
            CslNode comma = children.get(i);
            CslNode item = children.get(i + 1);
            if (!comma.isType(",") || !item.isType("from_item")
                || SqlLintUtils.hasChild(item, "function_call_expression", "kw_lateral")) {
                continue;
            }
            String crossJoin = " " + SqlLintUtils.keywordOfQuery(node, src, "cross join");
            // range(comma, comma) spans just the comma, and the replacement begins with a space,
            // so "a, b" becomes "a CROSS JOIN b" with upper-case keywords.
            result.add(new TsLinterReport(this, "Use an explicit CROSS JOIN instead of a comma", item,
                new TsLinterFix("Use CROSS JOIN", SqlLintUtils.range(comma, comma), crossJoin)));
        }
        return result;
    }
}
