/*
 * Declares the three tree operations a platform supplies, each taking a params object typed by the
 * same P and R. A full tree comes from buildInitialTree, a single node is rebuilt by refreshNode,
 * and buildNotLoadedSubtreeForFqn returns the levels not yet loaded down to one object.
 */
package com.quabevel.pro.platform.api.dbtree;

import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;

/**
 * Builds a platform's database tree, reloads one node of it, and loads the nodes down to an object.
 */
public interface ViewBuilder<P, R> {
    DbTreeView buildInitialTree(BuildInitialTreeParams<P, R> params);

    SpecTreeViewNode refreshNode(RefreshNodeParams<P, R> params);

    DbTreeSubTreeView buildNotLoadedSubtreeForFqn(BuildSubtreeParams<P, R> params);
}
