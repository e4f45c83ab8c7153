/*
 * Reports a set_operation whose two operands have different known column counts. The left operand
 * is the select_expr beside the set_operation under its parent. The right operand is reached
 * through TreeNavigator as the set_operation's query_statement child and then its select_expr.
 * columnCount turns each into a number, or -1 when the count cannot be told.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.List;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * The two queries of a set operation (UNION, INTERSECT, EXCEPT) select different numbers of columns. Queries with a
 * wildcard are not counted.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_AmbiguousSetExpressionMatchColumnsCount extends TsLinterRule {

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("set_operation") || node.getParent() == null) {
            return null;
        }
        // The left operand is looked up as the first select_expr child of the parent, not inside
        // the set_operation.
        int left = columnCount(node.getParent().getFirstChildByType("select_expr"));
        int right = columnCount(TreeNavigator.navigate(node, TreeNavigator.Words.childOfType("query_statement"),
            TreeNavigator.Words.childOfType("select_expr")));
        // Either count being -1 skips the check; with 2 and 3 columns the message reads "(2 and
        // 3)".
        if (left < 0 || right < 0 || left == right) {
            return null;
        }
        return List.of(new TsLinterReport(this,
            "Queries of a set operation return different numbers of columns (" + left + " and " + right + ")",
            node, null));
    }

    /**
     * The number of select targets, or -1 when unknown (no query, or a wildcard).
     */
    private static int columnCount(CslNode select) {
        CslNode list = select == null ? null : select.getFirstChildByType("select_list");
        if (list == null) {
            return -1;
        }
        List<CslNode> elements = list.getChildrenByType("select_list_element");
        boolean wildcard = elements.stream().anyMatch(e -> e.getFirstChildByType("asterisk_expression") != null);
        // A single wildcard anywhere in the list makes the count unknown, since it can expand to
        // any number of columns.
        return wildcard ? -1 : elements.size();
    }
}
