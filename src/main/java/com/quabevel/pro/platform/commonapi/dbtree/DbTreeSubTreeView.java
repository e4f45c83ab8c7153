package com.quabevel.pro.platform.commonapi.dbtree;

import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;

/**
 * A loaded subtree that replaces the node of the same id in the tree a client shows, with the node
 * to focus in it.
 */
public record DbTreeSubTreeView(TreeNodeView<TreeEntityView, Long> node, long focusedNodeId) {
}
