package com.quabevel.pro.platform.core.dbtree;

import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

/**
 * The mapper gets the ids of the new tree; the caller installs it once the tree is built.
 */
public record BuildInitialTreeParams<P, R>(P platformInstance, ConnectionContext connectionContext,
        DbTreeType dbTreeType, TreeNodeIdMapper tempFqnToNodeIdMapper, R reader, ViewBuilderPreferences preferences) {
}
