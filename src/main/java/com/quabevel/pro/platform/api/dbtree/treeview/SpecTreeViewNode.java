/*
 * Couples a tree node view, keyed by a long id and holding a tree entity view, with the tree path
 * the node was built for.
 */
package com.quabevel.pro.platform.api.dbtree.treeview;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

/**
 * A built tree node, with the tree path it was built for (null for nodes that cannot be refreshed on
 * their own).
 */
public class SpecTreeViewNode extends TreeNodeView<TreeEntityView, Long> {
    @Nullable
    private final TreePath treePath;

    public SpecTreeViewNode(long id, TreeEntityView value, @Nullable TreePath treePath) {
        super(id, value);
        this.treePath = treePath;
    }

    /**
     * Jackson skips this getter, so the path is not part of the node's JSON; callers must check
     * for null before using it.
     */
    @JsonIgnore
    @Nullable
    public TreePath getTreePath() {
        return treePath;
    }
}
