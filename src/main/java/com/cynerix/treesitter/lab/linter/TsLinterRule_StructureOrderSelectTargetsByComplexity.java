/*
 * Gives each select_list_element a rank (0 for a wildcard, 1 for a simple target, 2 for anything
 * else) and sorts the elements by rank. When the order changes, it offers to replace the whole
 * select list with the sorted element texts joined by ", ". isInSetOperation keeps the rule away
 * from lists whose column order other queries depend on.
 */
package com.cynerix.treesitter.lab.linter;

import com.cynerix.treesitter.csl.CslNode;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * A select list orders its targets: wildcards, then plain columns and literals, then calculations. A query that is
 * part of a set operation is left alone, since its column order pairs with the other queries'.
 */
@SuperBuilder(toBuilder = true)
@NoArgsConstructor
public class TsLinterRule_StructureOrderSelectTargetsByComplexity extends TsLinterRule {

    private static final Set<String> SIMPLE = Set.of("object_identifier", "number_literal", "string_literal",
        "boolean_literal", "null_literal", "csl_inject_SimpleExpr");

    @Override
    public List<TsLinterReport> getReports(CslNode node, String src) {
        if (!node.isType("select_list") || isInSetOperation(node)) {
            return null;
        }
        List<CslNode> elements = node.getChildrenByType("select_list_element");
        // Stream.sorted is stable for ordered streams, so elements of equal rank keep their
        // relative order: a + 1, b, * becomes *, b, a + 1.
        List<CslNode> sorted = elements.stream()
            .sorted(Comparator.comparingInt(TsLinterRule_StructureOrderSelectTargetsByComplexity::rank))
            .toList();
        // List equality compares the elements in order, so an unchanged order means no report.
        if (sorted.equals(elements)) {
            return null;
        }
        // The replacement is rebuilt from the element texts alone, so whatever lay between the
        // targets becomes ", ".
        String text = sorted.stream().map(e -> e.getText(src)).collect(Collectors.joining(", "));
        return List.of(new TsLinterReport(this,
            "Select wildcards first, then simple columns, then calculations and aggregates", node,
            new TsLinterFix("Reorder select targets", SqlLintUtils.range(node, node), text)));
    }

    private static int rank(CslNode element) {
        CslNode expression = SqlLintUtils.elementExpression(element);
        // An element whose expression cannot be found ranks as simple.
        if (expression == null) {
            return 1;
        }
        if (expression.isType("asterisk_expression")) {
            return 0;
        }
        return SIMPLE.contains(expression.getType()) ? 1 : 2;
    }

    private static boolean isInSetOperation(CslNode selectList) {
        // The query is the select list's grandparent, and it counts as part of a set operation if
        // it holds one or sits inside one.
        CslNode query = selectList.getParent() == null ? null : selectList.getParent().getParent();
        return query != null && (query.getFirstChildByType("set_operation") != null
            || (query.getParent() != null && query.getParent().isType("set_operation")));
    }
}
