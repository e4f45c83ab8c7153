/*
 * Reports a SELECT DISTINCT whose first target is a parenthesized expression starting exactly at
 * the select list's start and wrapping one expression. The fix replaces the parenthesized text
 * with the inner expression's text.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * {@code SELECT DISTINCT(a)}: DISTINCT is not a function, the parentheses only wrap the first column.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureDistinctNoParens extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        CslNode distinct = node.getFirstChildByType("kw_distinct");
        CslNode list = node.getFirstChildByType("select_list");
        if (!node.isType("select_expr") || distinct == null || list == null
            || list.getFirstChildByType("select_list_element") == null) {
            return null;
        }
        CslNode first = SqlLintUtils.elementExpression(list.getFirstChildByType("select_list_element"));
        if (first == null || !first.isType("parenthesized_expression") || first.getStartChar() != list.getStartChar()) {
            return null;
        }
        List<CslNode> inner = SqlLintUtils.namedChildren(first);
        // Only a single inner expression is unwrapped; any other count is left unreported.
        if (inner.size() != 1) {
            return null;
        }
        // When DISTINCT touches the parenthesis, as in DISTINCT(a), dropping the parenthesis would
        // glue the words into DISTINCTa. A space is therefore prepended, and the fix yields
        // DISTINCT a.
        String space = distinct.getEndChar() == first.getStartChar() ? " " : "";
        return List.of(new TsLinterReport(this, "DISTINCT should not be used with parentheses", first,
            new TsLinterFix("Remove parentheses", SqlLintUtils.range(first, first), space + inner.getFirst().getText(src))));
    }
}
