/*
 * The single build step every tree node kind shares; callers add all returned nodes, so an empty
 * or multi-node result needs no special case.
 */
package com.quabevel.pro.platform.api.dbtree.node;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;

import java.util.List;

/**
 * Builds tree nodes. A builder yields one node, none when its group is hidden as empty, or the
 * group's children in place of a group hidden as unnecessary.
 */
public interface NodeBuilder {
    List<SpecTreeViewNode> build(EvalContext<?, ?, ?> ctx);
}
