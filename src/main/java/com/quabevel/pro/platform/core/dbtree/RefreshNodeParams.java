package com.quabevel.pro.platform.core.dbtree;

import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

/**
 * {@code lazyRefresh} is set when a lazy node is expanded rather than reloaded on request.
 */
public record RefreshNodeParams<P, R>(P platformInstance, ConnectionContext connectionContext, DbTreeType dbTreeType,
        TreeNodeIdMapper nodeIdMapper, R reader, long nodeId, ViewBuilderPreferences preferences,
        boolean lazyRefresh) {
}
