/*
 * Adapts the shared refresh and navigation logic to MySQL. The view builder's callbacks are passed
 * unchanged to the abstract base. The only behaviour added is computing a navigation target path
 * directly from a MySQL FQN.
 */
package com.quabevel.pro.platform.mysql.core.dbtree;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.core.dbtree.AbstractViewBuilderRefreshAndNavigationHelper;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Helper methods for MySQL specific {@link com.quabevel.pro.platform.api.dbtree.ViewBuilder} that relate to
 * refresh and navigation.
 */
public class MySqlViewBuilderRefreshAndNavigationHelper
        extends AbstractViewBuilderRefreshAndNavigationHelper<MySqlPlatformInstance, MySqlMetadataReader,
        MySqlExtraTextGenerator> {

    /**
     * Protected, and meant to be created by the view builder. The callbacks run against that
     * builder's state, and the tag manager and generator must be the ones it shares with its other
     * nodes.
     */
    protected MySqlViewBuilderRefreshAndNavigationHelper(
            Function<BuildInitialTreeParams<MySqlPlatformInstance, MySqlMetadataReader>, DbTreeView> buildInitialTree,
            Function<TreePath, DbObjectFqn> mapTreePathToFqn,
            BiFunction<DbObjectFqn, EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator>,
                    SpecTreeViewNode> nodeBuilderSupplier,
            Function<EvalContext<MySqlPlatformInstance, MySqlMetadataReader, MySqlExtraTextGenerator>, SpecTreeViewNode>
                    connectAndLoadNode,
            BaseDbTreeTagManager tagManager, MySqlExtraTextGenerator extraTextGenerator) {
        super(buildInitialTree, mapTreePathToFqn, nodeBuilderSupplier, connectAndLoadNode, tagManager,
                extraTextGenerator);
    }

    /**
     * Ignores the node id mapper: the path depends only on the FQN and is computed by the same
     * utility class that supplies mapTreePathToFqn.
     */
    @Override
    protected TreePath getTargetTreePath(TreeNodeIdMapper nodeIdMapper, DbObjectFqn fqn) {
        return MySqlFqnTreePathUtil.mapFqnToTreePath(fqn);
    }
}
