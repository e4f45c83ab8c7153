/*
 * Accumulates the root nodes of one tree build: each builder is built with the given context, and
 * all the nodes it returns are appended in order. The mapper is only held and exposed here; ids
 * are taken through the context passed to addRootNodes.
 */
package com.quabevel.pro.platform.api.dbtree.treeview;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * The top-level nodes of a database tree being built; node ids come from its mapper.
 */
public class DbObjectsTreeView {
    @Getter
    private final TreeNodeIdMapper nodeIdMapper;
    private final List<TreeNodeView<TreeEntityView, Long>> rootNodes = new ArrayList<>();

    public DbObjectsTreeView(TreeNodeIdMapper nodeIdMapper) {
        this.nodeIdMapper = nodeIdMapper;
    }

    public void addRootNodes(EvalContext<?, ?, ?> ctx, NodeBuilder... nodeBuilders) {
        for (NodeBuilder nodeBuilder : nodeBuilders) {
            // Null builders are skipped.
            if (nodeBuilder != null) {
                rootNodes.addAll(nodeBuilder.build(ctx));
            }
        }
    }

    public List<TreeNodeView<TreeEntityView, Long>> getRootNodes() {
        // Returns the live list, not a copy, so nodes added later also show up in it.
        return rootNodes;
    }
}
