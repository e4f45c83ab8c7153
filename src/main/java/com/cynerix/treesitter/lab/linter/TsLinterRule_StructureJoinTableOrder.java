/*
 * Checks each binary_expression using =, <> or != inside a join_condition. It finds the enclosing
 * FROM clause, lists the normalized reference names of its table items in order, and compares the
 * positions of the table qualifiers on the two sides. When that order disagrees with
 * preferred_first_table, the fix swaps the two side texts and keeps the operator and spacing
 * between them.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.List;
import java.util.Set;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * In a join condition {@code a.x = b.y}, the side whose table comes earlier in the FROM clause is written first
 * (or last, with preferred_first_table = later).
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureJoinTableOrder extends TsLinterRule {

    /**
     * With earlier, the side whose table comes first in FROM goes on the left of the comparison;
     * with later, it goes on the right.
     */
    public enum PreferredFirstTable {
        earlier,
        later
    }

    /**
     * These operators have sides that can be exchanged without changing the meaning; < or > would
     * also need the operator flipped.
     */
    private static final Set<String> SYMMETRIC = Set.of("=", "<>", "!=");

    @Builder.Default
    private PreferredFirstTable preferred_first_table = PreferredFirstTable.earlier;

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        CslNode operator = node.getField("operator");
        CslNode left = node.getField("left");
        CslNode right = node.getField("right");
        if (!node.isType("binary_expression") || operator == null || !SYMMETRIC.contains(operator.getType())
            || left == null || right == null) {
            return null;
        }
        // The nearest of these three ancestors decides the scope, so a comparison inside a
        // sub-query nested in an ON clause finds that sub-query first and is skipped.
        CslNode scope = TreeNavigator.findParentOfType(node.getParent(), "join_condition", "subquery_expression",
            "select_expr");
        CslNode from = scope == null || !scope.isType("join_condition") ? null
            : TreeNavigator.findParentOfType(scope, "from_clause");
        if (from == null) {
            return null;
        }
        // Items with no reference name become empty strings, so the list keeps one entry per item
        // and the indexes still match FROM order.
        List<String> tables = SqlLintUtils.tableItems(from).stream()
            .map(SqlLintUtils::referenceName)
            .map(name -> name == null ? "" : SqlLintUtils.identifierKey(name, src))
            .toList();
        // A side that is not a qualified column has a null qualifier, and indexOf(null) gives -1
        // on this null-free list, so that side is skipped.
        int leftIndex = tables.indexOf(qualifier(left, src));
        int rightIndex = tables.indexOf(qualifier(right, src));
        // With FROM a JOIN b ON b.x = a.y, leftIndex is 1 and rightIndex 0. The test 1 < 0 is
        // false while the earlier setting gives true, so the two differ and a report follows.
        // Equal indexes mean both sides name the same table.
        if (leftIndex < 0 || rightIndex < 0 || leftIndex == rightIndex
            || (leftIndex < rightIndex) == (preferred_first_table == PreferredFirstTable.earlier)) {
            return null;
        }
        // The slice of source between the two sides keeps the operator and whitespace, so "b.x =
        // a.y" becomes "a.y = b.x".
        String swapped = right.getText(src) + src.substring(left.getEndChar(), right.getStartChar()) + left.getText(src);
        return List.of(new TsLinterReport(this,
            "Join condition should list the table referenced " + preferred_first_table + " first", node,
            new TsLinterFix("Swap join condition sides", SqlLintUtils.range(node, node), swapped)));
    }

    /**
     * The table qualifier of a column reference (t in t.c or s.t.c), or null.
     */
    private static String qualifier(CslNode side, String src) {
        List<CslNode> prefixes = side.isType("object_identifier") ? side.getChildrenByType("dotted_prefix") : List.of();
        CslNode name = prefixes.isEmpty() ? null : prefixes.getLast().getFirstChildByType("simple_identifier");
        return name == null ? null : SqlLintUtils.identifierKey(name, src);
    }
}
