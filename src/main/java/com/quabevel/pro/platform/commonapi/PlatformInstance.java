/*
 * Declares the metadata services of a platform instance: a metadata reader, views of the database
 * tree and refresh of single nodes, conversion of nodes and entity paths to qualified names,
 * navigation to an object, path indexing and creation of a data inserter. Calls that address a
 * tree node take the node id together with a DbTreeType. Data import is the one capability with a
 * default, which refuses the call.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsert;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.indexing.EntityPathNode;
import com.quabevel.pro.platform.commonapi.indexing.EntityToIndex;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A platform instance with metadata: the database tree, indexing and data import.
 */
public interface PlatformInstance extends CommonPlatformInstance {

    MetadataReader getMetadataReader(@Nullable AbortedSource abortedSource, MetadataReaderMode mode,
                                     MetadataReaderCall call);

    DbTreeView getDbTreeView(ViewBuilderPreferences viewBuilderPreferences, DbTreeType type);

    /**
     * The Long type argument of the returned view matches the long node ids that the other
     * node-based calls take.
     */
    TreeNodeView<TreeEntityView, Long> refreshNode(long nodeId, ViewBuilderPreferences viewBuilderPreferences,
                                                   boolean lazyRefresh, DbTreeType type);

    String getSqlFqn(long nodeId, DbTreeType type);

    DbObjectFqn getNodeFqn(long nodeId, DbTreeType type);

    DbObjectFqn entityPathToFqn(List<EntityPathNode> entityPath);

    DbTreeSubTreeView navigateToDbObject(DbObjectFqn fqn, boolean addDatabaseAndSchemaNodesForSingleObject);

    void indexPath(List<EntityToIndex> pathToIndex);

    /**
     * Platforms that can't load data into tables don't override this.
     */
    default DataInsert createDataInsert(@Nonnull IdGenerator objectIdGenerator, @Nullable AbortTracker abortTracker) {
        // The message is built from getPlatformInfo().getPlatform().getName(), so on a platform
        // that does not override this method every call fails with an unchecked exception naming
        // that platform.
        throw new QuabevelRuntimeException("Data import is not supported for %s"
                .formatted(getPlatformInfo().getPlatform().getName()));
    }
}
