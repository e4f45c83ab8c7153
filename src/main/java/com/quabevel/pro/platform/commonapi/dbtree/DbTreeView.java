/*
 * Packages a tree's top-level nodes with its tags and product, and an optional node to focus.
 */
package com.quabevel.pro.platform.commonapi.dbtree;

import com.quabevel.pro.platform.api.dbtree.treeview.DbObjectsTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A database tree as first shown: its top-level nodes, its metadata and the node to focus, if any.
 */
public record DbTreeView(List<TreeNodeView<TreeEntityView, Long>> nodes, DbTreeMetadata metadata,
        @Nullable Long focusedNodeId) {

    public static DbTreeView buildNew(DbObjectsTreeView tree, DbTreeMetadata metadata, @Nullable Long focusedNodeId) {
        // List.copyOf snapshots the root nodes, so later changes to the tree's roots are not seen;
        // it also rejects null nodes.
        return new DbTreeView(List.copyOf(tree.getRootNodes()), metadata, focusedNodeId);
    }
}
