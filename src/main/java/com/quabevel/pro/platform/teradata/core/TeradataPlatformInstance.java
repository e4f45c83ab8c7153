/*
 * A Teradata connection that supplies data inserts, JDBC connection info built from its
 * parameters, SQL quoters and a cache key made from host and port. Every method that would need a
 * data provider, a metadata reader or the database tree throws the exception built by
 * noConnection. Code using this instance can therefore build connection strings and create
 * inserts, but any call that would open a connection or show a tree fails.
 */
package com.quabevel.pro.platform.teradata.core;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsert;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeSubTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeView;
import com.quabevel.pro.platform.commonapi.dbtree.schemaviewmodel.TreeEntityView;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.indexing.EntityPathNode;
import com.quabevel.pro.platform.commonapi.indexing.EntityToIndex;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.platform.teradata.core.connection.TeradataJdbcConnectionInfo;
import com.quabevel.pro.platform.teradata.core.dataimport.datainsert.TeradataDataInsert;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataSqlQuoter;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataUserInputSqlQuoter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Teradata connection: its connection info, quoters and data insert. Opening data providers is left to the
 * plug-in that brings the Teradata driver and type mapping, so nothing here connects and there is no tree.
 */
public class TeradataPlatformInstance extends AbstractPlatformInstance implements PlatformInstance {

    public TeradataPlatformInstance(PlatformInfo platformInfo, ConnectionParameters connectionParameters,
            CommandHandler commandHandler, ConnectionService connectionService, ConnectionContext connectionContext) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
    }

    @Override
    public DataInsert createDataInsert(@Nonnull IdGenerator objectIdGenerator, @Nullable AbortTracker abortTracker) {
        // The insert receives this instance and the id generator; abortTracker may be null.
        return new TeradataDataInsert(this, objectIdGenerator, abortTracker);
    }

    @Override
    public TeradataJdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        // The overrides are copied into a new HashMap, so later changes to the caller's map don't
        // reach the connection info; null is passed on as null.
        return new TeradataJdbcConnectionInfo(connectionParameters,
                connectionPropertiesOverrides != null ? new HashMap<>(connectionPropertiesOverrides) : null);
    }

    @Override
    public SqlQuoter getUserInputSqlQuoter() {
        // Quoting for user input uses one shared constant rather than a per-connection quoter.
        return TeradataUserInputSqlQuoter.TERADATA_INPUT_SQL_QUOTER;
    }

    @Override
    protected String getConnectionCacheInfo() {
        // The cache info is built from host and port, and either one is passed as null when the
        // parameter is unset.
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null));
    }

    @Override
    protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier) {
        // The data provider supplier is ignored, since quoting needs no connection. Each get
        // builds a new TeradataSqlQuoter.
        return TeradataSqlQuoter::new;
    }

    @Override
    protected DataProvider createPlatformDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                                      DataProviderCreationOptions options) {
        // Throws instead of returning a provider, so any attempt to open a data provider fails
        // when the provider is created.
        throw noConnection();
    }

    @Override
    protected DataProvider createPlatformDataProviderFromConnectionProps(
            ConnectionStringsAndProperties connectionStringsAndProperties, DriverProperties driverProperties,
            Map<String, Object> connectionPropertiesOverrides) {
        // Fails the same way when a provider is built from ready-made connection strings and
        // driver properties.
        throw noConnection();
    }

    @Override
    public MetadataReader getMetadataReader(@Nullable AbortedSource abortedSource, MetadataReaderMode mode,
                                            MetadataReaderCall call) {
        // Throws because no reader exists, so metadata reads and index events never start from
        // this instance.
        throw noConnection();
    }

    @Override
    public DbTreeView getDbTreeView(ViewBuilderPreferences viewBuilderPreferences, DbTreeType type) {
        // The tree calls here and below, including refresh, fqn lookup, path conversion,
        // navigation and indexing, all fail with the same message.
        throw noConnection();
    }

    @Override
    public TreeNodeView<TreeEntityView, Long> refreshNode(long nodeId, ViewBuilderPreferences viewBuilderPreferences,
                                                          boolean lazyRefresh, DbTreeType type) {
        throw noConnection();
    }

    @Override
    public String getSqlFqn(long nodeId, DbTreeType type) {
        throw noConnection();
    }

    @Override
    public DbObjectFqn getNodeFqn(long nodeId, DbTreeType type) {
        throw noConnection();
    }

    @Override
    public DbObjectFqn entityPathToFqn(List<EntityPathNode> entityPath) {
        throw noConnection();
    }

    @Override
    public DbTreeSubTreeView navigateToDbObject(DbObjectFqn fqn, boolean addDatabaseAndSchemaNodesForSingleObject) {
        throw noConnection();
    }

    @Override
    public void indexPath(List<EntityToIndex> pathToIndex) {
        throw noConnection();
    }

    /**
     * The exception is returned rather than thrown, so each override can write throw and the
     * compiler accepts the missing return value. Every call builds a new exception.
     */
    private static QuabevelRuntimeException noConnection() {
        return new QuabevelRuntimeException("The Teradata plug-in brings no Teradata driver; it does not connect");
    }
}
