/*
 * Tree and offset helpers for the completion context: climbing to enclosing blocks, testing
 * ancestry and inclusive offset ranges, and recovering structure from ERROR nodes or from the
 * cursor position when the node has no enclosing block. The position-based searches start at the
 * tree root and keep the deepest match.
 */
package com.cynerix.treesitter.smdl.autocomplete;

import com.cynerix.treesitter.csl.CslNode;
import com.cynerix.treesitter.lab.autocomplete.TreeNavigator;

import java.util.List;

public final class TsSmdlCompletionNavigation {
    private TsSmdlCompletionNavigation() {}

    /**
     * True when the node is the first child of a block that sits directly in the body of the
     * config file, which makes it the first word of a top-level block.
     */
    static boolean isTopLevelFirstIdentifier(TsSmdlCompletionContext context) {
        return context.node().getParent() != null &&
                context.node().isFirstInParent() &&
                TreeNavigator.navigate(context.node(),
                        TreeNavigator.Words.UP,
                        TreeNavigator.Words.assertType("block"),
                        TreeNavigator.Words.UP,
                        TreeNavigator.Words.assertType("body"),
                        TreeNavigator.Words.UP,
                        TreeNavigator.Words.assertType("config_file")) != null;
    }

    /**
     * Climbs to the nearest ERROR ancestor, takes its last block_start child and walks back over
     * the string or identifier children just before it. The result is true if one of them is an
     * identifier whose text equals type; for example, `domain "x" {` matches "domain". Any other
     * node kind ends the walk with false, and so does a missing ERROR ancestor or block_start.
     */
    static boolean hasIncompleteBlockHeader(CslNode startNode, String type, String src) {
        var error = startNode;
        while (error != null && !error.isType("ERROR")) error = error.getParent();
        if (error == null) return false;
        var children = error.getAllChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).isType("block_start")) continue;
            // Walk back over the name nodes preceding the last block start
            for (int j = i - 1; j >= 0; j--) {
                var headerNode = children.get(j);
                if (!isBlockNameNode(headerNode)) return false;
                if (headerNode.isType("identifier") && type.equals(headerNode.getText(src))) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A node that is the first child of a block is that block's header word, so completion belongs
     * one level up. If no block is found either way, the deepest block spanning the cursor is
     * used.
     */
    static CslNode findCompletionBlock(TsSmdlCompletionContext context) {
        var blockNode = TreeNavigator.findParentOfType(context.node(), "block");
        var parent = context.node().getParent();
        if (parent != null && parent.isType("block") && context.node().isFirstInParent()) {
            blockNode = findParentBlock(blockNode);
        }
        return blockNode == null ? findBlockByPosition(context.node(), context.cursorPosition()) : blockNode;
    }

    /**
     * Searches upward from the block's parent. Null is returned for a null block or for a block
     * with no parent.
     */
    static CslNode findParentBlock(CslNode block) {
        if (block == null) return null;
        var parent = block.getParent();
        if (parent == null) return null;
        return TreeNavigator.findParentOfType(parent, "block");
    }

    /**
     * A node counts as its own descendant.
     */
    static boolean isDescendant(CslNode childNode, CslNode parentNode) {
        var current = childNode;
        while (current != null) {
            if (current == parentNode) return true;
            current = current.getParent();
        }
        return false;
    }

    /**
     * Both ends are inclusive, so a cursor just after the last character still counts as within
     * the node.
     */
    static boolean isPosWithin(CslNode targetNode, int position) {
        return position >= targetNode.getStartChar() && position <= targetNode.getEndChar();
    }

    /**
     * The header is every child before the first block_start. Reaching block_start before finding
     * the node means the node is in the body.
     */
    static boolean isInHeader(CslNode targetNode, CslNode block) {
        for (var child : block.getAllChildren()) {
            if (child.isType("block_start")) return false;
            if (isDescendant(targetNode, child)) return true;
        }
        return false;
    }

    static boolean isBlockNameNode(CslNode targetNode) {
        return targetNode.isType("string_lit") || targetNode.isType("identifier");
    }

    /**
     * Depth-first over the whole subtree, with later matches replacing earlier ones. The result is
     * the last attribute in tree order whose value spans the position, which for nested attributes
     * is the innermost one.
     */
    static CslNode findAttributeByPosition(CslNode currentNode, int position) {
        CslNode best = null;
        if (currentNode.isType("attribute")) {
            var exprNode = currentNode.getFirstChildByType("expression");
            if (exprNode != null && isPosWithin(exprNode, position)) {
                best = currentNode;
            }
        }
        for (var child : currentNode.getAllChildren()) {
            var candidate = findAttributeByPosition(child, position);
            if (candidate != null) {
                best = candidate;
            }
        }
        return best;
    }

    private static CslNode findBlockByPosition(CslNode startNode, int position) {
        var root = startNode;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return findBlockByPosition(root, position, null);
    }

    /**
     * Prunes subtrees whose range excludes the position. Deeper blocks replace shallower ones, so
     * the innermost block spanning the cursor wins.
     */
    private static CslNode findBlockByPosition(CslNode currentNode, int position, CslNode best) {
        if (position < currentNode.getStartChar() || position > currentNode.getEndChar()) return best;
        if (currentNode.isType("block")) {
            best = currentNode;
        }
        for (var child : currentNode.getAllChildren()) {
            best = findBlockByPosition(child, position, best);
        }
        return best;
    }
}
