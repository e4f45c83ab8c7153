/*
 * Syntax-tree helpers: find the deepest node at a cursor position, find the enclosing query node,
 * and link children to their parents.
 */
package com.cynerix.treesitter.lab.autocomplete;

import com.cynerix.treesitter.csl.CslNode;

public final class AcslUtils {

  private AcslUtils() {
  }

  public static CslNode findNodeAt(CslNode node, int pos) {
    // Byte offsets are halved, so pos is in two-byte units; the end is exclusive and the first
    // child containing pos is searched deeper.
    if (pos < node.getStartByte() / 2) {
      return null;
    }
    if (pos >= node.getEndByte() / 2) {
      return null;
    }
    for (var c : node.getAllChildren()) {
      var r = findNodeAt(c, pos);
      if (r != null) {
        return r;
      }
    }
    return node;
  }


  /**
   * Returns the parent of the nearest select_expr, else of the nearest from_clause, or null.
   */
  public static CslNode findQueryNode(CslNode ln) {
    var x = TreeNavigator.findParentOfType(ln, "select_expr");
    if (x != null) {
      return x.getParent();
    } else {
      var f = TreeNavigator.findParentOfType(ln, "from_clause");
      return f == null ? null : f.getParent();
    }
  }

  public static void fillParents(CslNode node) {
    for (var c : node.getAllChildren()) {
      c.setParent(node);
      fillParents(c);
    }
  }

}
