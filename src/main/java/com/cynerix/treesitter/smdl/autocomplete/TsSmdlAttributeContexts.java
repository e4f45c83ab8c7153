/*
 * Works out whether the completion cursor sits in an attribute's name or in its value, and spots a
 * half-typed template string inside a domain block. find first climbs from the context node to an
 * enclosing attribute. When there is none, it searches the whole tree from the root for an
 * attribute whose value spans the cursor. The result is cached by the completion context.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

public final class TsSmdlAttributeContexts {
    private TsSmdlAttributeContexts() {}

    /**
     * Returns null when no attribute is found or when the attribute has no identifier name.
     * Position tests are inclusive, so a cursor right at the end of the name or value still counts
     * as inside it.
     */
    static TsSmdlAttributeContext find(TsSmdlCompletionContext context) {
        var attr = TreeNavigator.findParentOfType(context.node(), "attribute");
        if (attr == null) {
            var root = context.node();
            while (root.getParent() != null) {
                root = root.getParent();
            }
            attr = TsSmdlCompletionNavigation.findAttributeByPosition(root, context.cursorPosition());
        }
        if (attr == null) return null;

        var nameNode = attr.getFirstChildByType("identifier");
        if (nameNode == null) return null;

        var exprNode = attr.getFirstChildByType("expression");
        boolean inValue = exprNode != null && TsSmdlCompletionNavigation.isPosWithin(exprNode, context.cursorPosition());
        boolean inName = TsSmdlCompletionNavigation.isPosWithin(nameNode, context.cursorPosition());

        // If cursor is after an "=" within the attribute, treat as in value context
        if (!inValue && !inName && hasEqualsBeforeCursor(attr, context)) {
            inValue = true;
        }

        return new TsSmdlAttributeContext(nameNode.getText(context.src()), inName, inValue, attr);
    }

    /**
     * Scans back from the cursor, capped at the source length, to the start of the current line.
     * Ignoring leading spaces, it then requires "template", optional spaces, "=", optional spaces
     * and an opening quote with no closing quote after it. For example, `  template = "ab`
     * matches, while `template = "ab"` does not. The parse must also show an unfinished domain
     * block header around the node.
     */
    static boolean isIncompleteDomainTemplateValue(TsSmdlCompletionContext context) {
        int end = Math.min(context.cursorPosition(), context.src().length());
        int start = end;
        while (start > 0) {
            char previous = context.src().charAt(start - 1);
            if (previous == '\n' || previous == '\r') break;
            start--;
        }
        var line = context.src().substring(start, end).stripLeading();
        if (!line.startsWith("template")) return false;
        var rest = line.substring("template".length()).stripLeading();
        if (!rest.startsWith("=")) return false;
        var value = rest.substring(1).stripLeading();
        return value.startsWith("\"") &&
                value.indexOf('"', 1) < 0 &&
                TsSmdlCompletionNavigation.hasIncompleteBlockHeader(context.node(), "domain", context.src());
    }

    /**
     * Returns false when the cursor is at or before the attribute start; otherwise any "=" in the
     * text up to the cursor counts.
     */
    private static boolean hasEqualsBeforeCursor(CslNode targetNode, TsSmdlCompletionContext context) {
        int start = targetNode.getStartChar();
        int end = Math.min(context.cursorPosition(), context.src().length());
        if (end <= start) return false;
        var fragment = context.src().substring(start, end);
        return fragment.contains("=");
    }
}
