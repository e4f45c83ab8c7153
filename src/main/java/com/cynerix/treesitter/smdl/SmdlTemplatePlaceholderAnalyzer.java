/*
 * Finds template interpolation nodes in a parsed expression tree, classifies each as empty, a bare
 * identifier or some other expression, and checks them against a set of declared parameter names.
 * analyze walks the tree depth-first and stops descending at each interpolation, so an
 * interpolation nested inside another is not collected on its own. Analysis keeps an unmodifiable
 * copy of the occurrences in tree order. replacementIntroducesPlaceholder is a separate text-only
 * check on a replacement value and does not use the tree.
 */
package com.cynerix.treesitter.smdl;

import com.cynerix.treesitter.csl.CslNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SmdlTemplatePlaceholderAnalyzer {
    private static final String PLACEHOLDER_PREFIX = "${";
    private static final String ESCAPED_PLACEHOLDER_PREFIX = "$${";

    private SmdlTemplatePlaceholderAnalyzer() {}

    public static Analysis analyze(CslNode expression, String src) {
        var occurrences = new ArrayList<Occurrence>();
        collect(expression, src, occurrences);
        return new Analysis(occurrences);
    }

    /**
     * Collapses the escaped form "$${" to "${" first, then reports true only when a "${" is
     * followed somewhere later by a "}". For example, "$${x}" decodes to "${x}" and gives true,
     * while "${x" gives false because no closing brace follows. A null value gives false.
     */
    public static boolean replacementIntroducesPlaceholder(String lexicalValue) {
        if (lexicalValue == null) return false;
        var decoded = lexicalValue.replace(ESCAPED_PLACEHOLDER_PREFIX, PLACEHOLDER_PREFIX);
        int start = decoded.indexOf(PLACEHOLDER_PREFIX);
        return start >= 0 && decoded.indexOf('}', start + PLACEHOLDER_PREFIX.length()) >= 0;
    }

    private static void collect(CslNode node, String src, List<Occurrence> occurrences) {
        if (node == null) return;
        if (node.isType("template_interpolation")) {
            occurrences.add(readOccurrence(node, src));
            return;
        }
        for (var child : node.getAllChildren()) {
            collect(child, src, occurrences);
        }
    }

    /**
     * An interpolation with no expression child is EMPTY and has no reference. One whose
     * expression is exactly a variable wrapping an identifier is IDENTIFIER, with the identifier
     * text as reference. Anything else is OTHER, with the trimmed expression text as reference. In
     * every case text holds the source of the whole interpolation.
     */
    private static Occurrence readOccurrence(CslNode interpolation, String src) {
        var expression = interpolation.getFirstChildByType("expression");
        if (expression == null) {
            return new Occurrence(Kind.EMPTY, null, interpolation.getText(src), interpolation);
        }
        var identifier = exactIdentifier(expression);
        if (identifier != null) {
            return new Occurrence(Kind.IDENTIFIER, identifier.getText(src), interpolation.getText(src), interpolation);
        }
        return new Occurrence(Kind.OTHER, expression.getText(src).trim(), interpolation.getText(src), interpolation);
    }

    /**
     * Returns the identifier only for the exact chain of one expression, one variable_expr and one
     * identifier. Any extra child at either level, or a different node type, yields null and so
     * makes the occurrence OTHER.
     */
    private static CslNode exactIdentifier(CslNode expression) {
        var expressionChildren = expression.getAllChildren();
        if (expressionChildren.size() != 1 || !expressionChildren.getFirst().isType("variable_expr")) {
            return null;
        }
        var variableChildren = expressionChildren.getFirst().getAllChildren();
        if (variableChildren.size() != 1 || !variableChildren.getFirst().isType("identifier")) {
            return null;
        }
        return variableChildren.getFirst();
    }

    public enum Kind {
        EMPTY, IDENTIFIER, OTHER
    }

    public enum DeclarationIssueKind {
        INVALID, UNKNOWN
    }

    public record Occurrence(Kind kind, String reference, String text, CslNode node) {}

    public record DeclarationIssue(DeclarationIssueKind kind, Occurrence occurrence) {}

    public record Analysis(List<Occurrence> occurrences) {
        public Analysis {
            occurrences = List.copyOf(occurrences);
        }

        /**
         * EMPTY occurrences become INVALID. OTHER occurrences are always UNKNOWN, even when their
         * text equals a parameter name. IDENTIFIER occurrences become UNKNOWN only when their name
         * is missing from parameterNames. Issues follow occurrence order, and the returned list is
         * unmodifiable.
         */
        public List<DeclarationIssue> declarationIssues(Set<String> parameterNames) {
            var issues = new ArrayList<DeclarationIssue>();
            for (var occurrence : occurrences) {
                if (occurrence.kind() == Kind.EMPTY) {
                    issues.add(new DeclarationIssue(DeclarationIssueKind.INVALID, occurrence));
                } else if (occurrence.kind() == Kind.OTHER || !parameterNames.contains(occurrence.reference())) {
                    issues.add(new DeclarationIssue(DeclarationIssueKind.UNKNOWN, occurrence));
                }
            }
            return List.copyOf(issues);
        }
    }
}
