package com.quabevel.pro.platform.core.dbtree;

import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCache;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;

/**
 * Loading the tree down to {@code fqn}. With {@code addDatabaseAndSchemaNodesForSingleObject} the
 * subtree starts at the outermost object of the path (the database), even when deeper nodes are
 * already shown.
 */
public record BuildSubtreeParams<P, R>(DbObjectFqn fqn, P platformInstance, ConnectionContext connectionContext,
        DbTreeType dbTreeType, ConnectionContextCache connectionContextCache, R reader,
        ViewBuilderPreferences preferences, boolean addDatabaseAndSchemaNodesForSingleObject) {
}
