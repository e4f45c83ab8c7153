/*
 * Foundry's version of the shared refresh-and-navigation helper for the database tree. The
 * constructor passes its six collaborators unchanged to the base class. The only Foundry-specific
 * step is finding the target tree path for an FQN. That path is worked out from the FQN alone
 * through FoundryFqnTreePathUtil, which puts a category component before each space, project,
 * folder or dataset component. For example, an FQN of space "a" and project "b" becomes the SPACES
 * category, then "a", then the PROJECTS category, then "b".
 */
package com.quabevel.pro.platform.foundry.core.dbtree;

import com.quabevel.pro.platform.api.dbtree.EvalContext;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.treeview.SpecTreeViewNode;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.tag.BaseDbTreeTagManager;
import com.quabevel.pro.platform.core.dbtree.AbstractViewBuilderRefreshAndNavigationHelper;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInstance;
import com.quabevel.pro.platform.foundry.core.dbtree.treepath.FoundryFqnTreePathUtil;
import com.quabevel.pro.platform.foundry.core.dbtree.treeview.FoundryExtraTextGenerator;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Refresh and navigation helper for the Foundry db tree view.
 */
public class FoundryViewBuilderRefreshAndNavigationHelper
        extends AbstractViewBuilderRefreshAndNavigationHelper<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator> {

    /**
     * Protected, so only subclasses or code in this package can create the helper.
     */
    protected FoundryViewBuilderRefreshAndNavigationHelper(
            Function<BuildInitialTreeParams<FoundryPlatformInstance, FoundryMetadataReader>, DbTreeView> buildInitialTree,
            Function<TreePath, DbObjectFqn> mapTreePathToFqn,
            BiFunction<DbObjectFqn, EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator>, SpecTreeViewNode> nodeBuilderSupplier,
            Function<EvalContext<FoundryPlatformInstance, FoundryMetadataReader, FoundryExtraTextGenerator>, SpecTreeViewNode> connectAndLoadNode,
            BaseDbTreeTagManager tagManager,
            FoundryExtraTextGenerator extraTextGenerator) {
        super(buildInitialTree, mapTreePathToFqn, nodeBuilderSupplier, connectAndLoadNode, tagManager, extraTextGenerator);
    }

    /**
     * The node id mapper is ignored, so the result does not depend on which nodes are already
     * cached. Only the FQN's components and their categories shape the path.
     */
    @Override
    protected TreePath getTargetTreePath(TreeNodeIdMapper nodeIdMapper, DbObjectFqn fqn) {
        return FoundryFqnTreePathUtil.mapFqnToTreePath(fqn);
    }

}
