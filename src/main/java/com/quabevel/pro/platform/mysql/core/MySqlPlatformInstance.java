/*
 * Connects the MySQL platform to the shared platform services. It builds connection infos and data
 * providers, and picks a query aborter for each provider using a server abort capability that is
 * cached per connection. It builds and refreshes the database tree through the view builder, and
 * maps tree node ids back to FQNs and SQL text. It also creates the metadata readers, DDL readers
 * and data inserts that the rest of the platform uses. Tree operations and indexing all read
 * metadata through getMetadataReader, which wraps whichever change notifier is current. Node id
 * mappers are kept per tree type in the shared connection context cache: getDbTreeView stores
 * them, and refreshNode and the FQN lookups read them.
 */
package com.quabevel.pro.platform.mysql.core;

import com.quabevel.pro.common.parameters.BaseReadOnlyParameters;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ResourceUtils;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dataimport.datainsert.DataInsert;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.action.GeneratedSqlScript;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCache;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCacheRepository;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.model.DbObjectUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.notify.DbObjectChangesNotifier;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.DdlReaderProvider;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderDbObjectChangesNotifier;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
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
import com.quabevel.pro.platform.commonapi.event.internal.PlatformEventSink;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.indexing.EntityPathNode;
import com.quabevel.pro.platform.commonapi.indexing.EntityToIndex;
import com.quabevel.pro.platform.commonapi.preference.PlatformPluginPreferenceContribution;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;
import com.quabevel.pro.platform.commonapi.query.execution.QueryAborter;
import com.quabevel.pro.platform.commonapi.query.execution.QueryAborterWithStatementCancel;
import com.quabevel.pro.platform.commonapi.sql.CustomSqlScriptGenerator;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;
import com.quabevel.pro.platform.infrastructure.indexing.EntityPathUtil;
import com.quabevel.pro.platform.infrastructure.indexing.IndexingDbObjectChangesNotifier;
import com.quabevel.pro.platform.mysql.core.background.MySqlBackgroundObjectsInDatabaseIndexingTask;
import com.quabevel.pro.platform.mysql.core.connection.info.MySqlJdbcConnectionInfo;
import com.quabevel.pro.platform.mysql.core.dataimport.datainsert.MySqlDataInsert;
import com.quabevel.pro.platform.mysql.core.dbtree.MySqlViewBuilder;
import com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlIdentifierUtil;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlUserInputSqlQuoter;
import com.quabevel.pro.platform.mysql.core.jdbc.MySqlDataProvider;
import com.quabevel.pro.platform.mysql.core.jdbc.MySqlQueryAborterWithQuery;
import com.quabevel.pro.platform.mysql.core.jdbc.MySqlServerAbortInfo;
import com.quabevel.pro.platform.mysql.core.model.MySqlDatabase;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlFqnGenerator;
import com.quabevel.pro.platform.mysql.core.sql.customscript.MySqlCustomMenuScriptGenerator;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReaderImpl;
import com.quabevel.pro.platform.mysql.infrastructure.reader.ddl.MySqlDdlReader;
import com.quabevel.pro.preference.api.PreferenceService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlPlatformInstance extends AbstractPlatformInstance implements PlatformInstance, DdlReaderProvider,
        CustomSqlScriptGenerator {
    private static final Logger log = LoggerFactory.getLogger(MySqlPlatformInstance.class);

    // Logged when the server capability probe throws and the abort degrades to the unverified kill
    // (the result is not cached).
    private static final String WARNING_ABORT_PROBE_FAILED =
            "Abort capability probe failed, degrading this dispatch to the unverified kill (uncached)";

    private final MySqlViewBuilder viewBuilder;
    private final ConnectionContext connectionContext;
    /**
     * Obtained once per connection context in the constructor; holds the node id mapper for each
     * tree type, which getDbTreeView replaces and the node lookups read.
     */
    private final ConnectionContextCache connectionContextCache;
    private final PreferenceService preferenceService;
    private final PlatformBackgroundTaskService platformBackgroundTaskService;
    /**
     * Not final because setDbObjectChangesNotifier can replace it; readers created afterwards wrap
     * the new notifier, while readers already created keep the one they were given.
     */
    private DbObjectChangesNotifier dbObjectChangesNotifier;

    public MySqlPlatformInstance(MySqlPlatformInfo platformInfo, ConnectionParameters connectionParameters,
            CommandHandler commandHandler, ConnectionService connectionService, ConnectionContext connectionContext,
            MySqlViewBuilder viewBuilder, ConnectionContextCacheRepository connectionContextCacheRepository,
            PreferenceService preferenceService, PlatformEventSink platformEventSink,
            PlatformBackgroundTaskService platformBackgroundTaskService) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
        this.connectionContext = connectionContext;
        this.viewBuilder = viewBuilder;
        this.preferenceService = preferenceService;
        this.platformBackgroundTaskService = platformBackgroundTaskService;
        // By default, object changes seen by metadata readers go to the indexing notifier built on
        // this connection context and event sink.
        dbObjectChangesNotifier = new IndexingDbObjectChangesNotifier(connectionContext, platformEventSink);
        // The cache is looked up or created for this connection context and is given the MySQL
        // unquoting function.
        connectionContextCache = connectionContextCacheRepository.getOrCreateCache(
                connectionContext, MySqlSqlQuoter::unquoteMySqlIdentifierIfQuoted);
    }

    /**
     * Returns the database selected through the ROOT_ENTITY_CATEGORY connection parameter, if set.
     */
    public Optional<String> getSelectedDatabase() {
        // Empty when neither the category's override name nor its entity category name, as passed
        // to getStringValue, yields a value.
        return getConnectionParameters().getStringValue(
                MySqlPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
                MySqlPlatformInfo.ROOT_ENTITY_CATEGORY.getEntityCategory().getName());
    }

    @Override
    public MySqlPlatformInfo getPlatformInfo() {
        // The cast relies on the constructor accepting only a MySqlPlatformInfo, which it hands to
        // the superclass.
        return (MySqlPlatformInfo) platformInfo;
    }

    @Override
    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    @Override
    protected String getConnectionCacheInfo() {
        final ConnectionParameters connectionParameters = getConnectionParameters();
        // Built from host and port only, with null for a missing value; the abort capability cache
        // below is keyed by this string together with connectionId.
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null));
    }

    @Override
    protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier) {
        // Each call of the returned supplier asks the data provider supplier again and builds a
        // quoter from that provider's connection.
        return () -> MySqlSqlQuoter.fromConnection(dataProviderSupplier.get());
    }

    @Override
    public SqlQuoter getUserInputSqlQuoter() {
        // Derived from the cached connection quoter if there is one, else the quoter without server state.
        return getCachedSqlQuoter()
                .<SqlQuoter>map(MySqlUserInputSqlQuoter::fromConnectionQuoter)
                .orElseGet(MySqlUserInputSqlQuoter::withoutServerState);
    }

    @Override
    public MySqlJdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        // The overrides are copied into a new map so later changes to the caller's map do not
        // reach the connection info; a null map stays null.
        return new MySqlJdbcConnectionInfo(connectionParameters,
                connectionPropertiesOverrides != null ? new HashMap<>(connectionPropertiesOverrides) : null);
    }

    @Override
    public MySqlJdbcConnectionInfo createCompleteConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        var connectionInfo = createConnectionInfo(connectionPropertiesOverrides);
        // Stores the probed capability under the advanced parameter threadIdReadable, the key
        // createPlatformDataProviderFromConnectionProps reads back without probing; on a cache
        // miss this opens a separate connection to probe the server.
        connectionInfo.getConnectionParameters().getAdvancedParameters().put("threadIdReadable",
                getOrCreateAbortServerInfo(connectionInfo).isThreadIdReadable());
        return (MySqlJdbcConnectionInfo) connectionService.supplementConnectionInfo(connectionInfo);
    }

    @Override
    protected MySqlDataProvider createPlatformDataProvider(Map<String, Object> connectionPropertiesOverrides,
            DataProviderCreationOptions dataProviderCreationOptions) throws SQLException {
        var connectionInfo = createConnectionInfo(connectionPropertiesOverrides);
        // The caller's options decide whether a cached connection may be reused.
        var connection = connectionService.buildConnection(connectionId, connectionInfo,
                dataProviderCreationOptions.isUseCachedConnection());
        try {
            // Abort with query uses a second connection from the supplier below, built with the
            // same info and cache option; otherwise the running statement is cancelled.
            QueryAborter queryAborter = dataProviderCreationOptions.isAbortWithQuery()
                ? MySqlQueryAborterWithQuery.getInstance(connection, () -> {
                    try {
                        return connectionService.buildConnection(connectionId, connectionInfo,
                                dataProviderCreationOptions.isUseCachedConnection());
                    } catch (SQLException e) {
                        // The Supplier cannot throw a checked exception, so the SQLException is
                        // wrapped in the unchecked DataProviderException.
                        throw new DataProviderException(e.getMessage(), e);
                    }
                }, getOrCreateAbortServerInfo(connection))
                : QueryAborterWithStatementCancel.QUERY_ABORTER_WITH_STATEMENT_CANCEL;
            // The quoter function builds or reuses the cached quoter from the provider it is
            // given.
            return new MySqlDataProvider(connectionInfo, connection, getPlatformInfo().getSqlProcessor(),
                    dataProvider -> getOrCreateSqlQuoter(() -> dataProvider),
                    queryAborter);
        } catch (Exception exception) {
            // Whatever fails after the connection is open, the connection is closed before the
            // exception is passed on, so it never leaks.
            ResourceUtils.safeClose(log, connection);
            // Rethrowing a caught Exception compiles because the try block can only throw
            // SQLException or unchecked exceptions.
            throw exception;
        }
    }

    @Override
    protected MySqlDataProvider createPlatformDataProviderFromConnectionProps(
            ConnectionStringsAndProperties connectionStringsWithOverrides,
            DriverProperties driverPropertiesOverrideInstance,
            Map<String, Object> connectionPropertiesOverrides) throws SQLException {
        // No probe here: the thread id capability is read from the advanced connection parameters.
        boolean threadIdReadable = new BaseReadOnlyParameters(connectionParameters.getAdvancedParameters())
                .getExistingBooleanValue("threadIdReadable", "threadIdReadable");
        var connection = connectionService.buildConnectionByDriverProperties(connectionStringsWithOverrides,
                driverPropertiesOverrideInstance);
        try {
            // This path always aborts with a query, whatever creation options apply elsewhere; the
            // abort connection is built from the same driver properties.
            QueryAborter queryAborter = MySqlQueryAborterWithQuery.getInstance(connection, () -> {
                try {
                    return connectionService.buildConnectionByDriverProperties(connectionStringsWithOverrides,
                            driverPropertiesOverrideInstance);
                } catch (SQLException e) {
                    throw new DataProviderException(e.getMessage(), e);
                }
            }, new MySqlServerAbortInfo(threadIdReadable));
            // The connection info takes an empty override map, because the connection itself was
            // built from the connection strings and driver properties.
            return new MySqlDataProvider(new MySqlJdbcConnectionInfo(connectionParameters, Map.of()),
                    connection, getPlatformInfo().getSqlProcessor(), dataProvider -> getOrCreateSqlQuoter(() -> dataProvider), queryAborter);
        } catch (Exception exception) {
            ResourceUtils.safeClose(log, connection);
            throw exception;
        }
    }

    /**
     * The server abort capability, taken from the server info cache; on a miss it is probed on the given
     * {@code connection} and cached. If the probe throws, an uncached non-readable capability is returned.
     */
    private MySqlServerAbortInfo getOrCreateAbortServerInfo(Connection connection) {
        var connectionInfo = getConnectionCacheInfo();
        // A cached value found under connectionId and the host and port string is returned without
        // touching the server.
        var cachedAbortInfo = (MySqlServerAbortInfo) connectionService.getServerInfo(connectionId, connectionInfo);
        if (cachedAbortInfo != null) {
            return cachedAbortInfo;
        }
        try {
            // The value that setServerInfo returns is the one given to the caller.
            return connectionService.setServerInfo(connectionId, connectionInfo,
                    MySqlQueryAborterWithQuery.getServerInfo(connection));
        } catch (SQLException e) {
            log.warn(WARNING_ABORT_PROBE_FAILED, e);
            // The fallback is not cached, so the next call probes again; for example, a transient
            // failure yields non-readable once, and a later successful probe is stored.
            return new MySqlServerAbortInfo(false);
        }
    }

    /**
     * The server abort capability, taken from the server info cache; on a miss a new connection is opened
     * to probe it and the result is cached. If the probe throws, an uncached non-readable capability is returned.
     */
    private MySqlServerAbortInfo getOrCreateAbortServerInfo(MySqlJdbcConnectionInfo connectionInfo) {
        var cacheInfo = getConnectionCacheInfo();
        // Same cache key and hit path as the overload taking a Connection.
        var cachedAbortInfo = (MySqlServerAbortInfo) connectionService.getServerInfo(connectionId, cacheInfo);
        if (cachedAbortInfo != null) {
            return cachedAbortInfo;
        }
        // Opens a new connection that is never taken from the connection cache, and closes it once
        // the probe ends; a failure to connect lands in the same catch block.
        try (Connection connection = connectionService.buildConnection(connectionId, connectionInfo, false)) {
            return connectionService.setServerInfo(connectionId, cacheInfo,
                    MySqlQueryAborterWithQuery.getServerInfo(connection));
        } catch (SQLException e) {
            log.warn(WARNING_ABORT_PROBE_FAILED, e);
            // Like the other overload, the non-readable fallback is not stored, so a later call
            // retries the probe.
            return new MySqlServerAbortInfo(false);
        }
    }

    @Override
    public MySqlMetadataReader getMetadataReader(@Nullable AbortedSource abortedSource,
            MetadataReaderMode mode, MetadataReaderCall call) {
        // A new reader is created on each call, and its notifier wraps the change notifier current
        // at that moment together with the view builder's extra text function and the given mode.
        return new MySqlMetadataReaderImpl(this, abortedSource, call, new MetadataReaderDbObjectChangesNotifier(
                dbObjectChangesNotifier,
                viewBuilder.getExtraTextGenerator()::getExtraText,
                mode));
    }

    @Override
    public DbTreeView getDbTreeView(ViewBuilderPreferences viewBuilderPreferences, DbTreeType type) {
        // The tree is built with a fresh mapper, and the mapper is stored only after the build
        // succeeds, so a failed build leaves the previous mapper for this type in place.
        var tempNodeIdMapper = connectionContextCache.createNodeIdMapper();
        var dbTreeView = viewBuilder.buildInitialTree(
                new BuildInitialTreeParams<>(this, connectionContext, type, tempNodeIdMapper,
                        getMetadataReader(null, MetadataReaderMode.DIRECT,
                                MetadataReaderCall.DB_TREE), viewBuilderPreferences));
        connectionContextCache.setNodeIdMapper(type, tempNodeIdMapper);
        return dbTreeView;
    }

    @Override
    public TreeNodeView<TreeEntityView, Long> refreshNode(long nodeId, ViewBuilderPreferences viewBuilderPreferences,
            boolean lazyRefresh, DbTreeType type) {
        // Uses the mapper that the last getDbTreeView stored for this type, so node ids from that
        // tree resolve here.
        return viewBuilder.refreshNode(
                new RefreshNodeParams<>(this, connectionContext, type, connectionContextCache.getNodeIdMapper(type),
                        getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
                        nodeId, viewBuilderPreferences, lazyRefresh));
    }

    @Override
    public String getSqlFqn(long nodeId, DbTreeType type) {
        // The node id is turned into its tree path, then the FQN, then SQL text;
        // getTreePathOrThrow throws for an id the stored mapper does not know.
        return MySqlSqlFqnGenerator.MYSQL_SQL_FQN_GENERATOR.generateSqlFqn(
                MySqlFqnTreePathUtil.mapTreePathToFqn(getNodeIdMapper(type).getTreePathOrThrow(nodeId)));
    }

    @Override
    public DbObjectFqn getNodeFqn(long nodeId, DbTreeType type) {
        return MySqlFqnTreePathUtil.mapTreePathToFqn(getNodeIdMapper(type).getTreePathOrThrow(nodeId));
    }

    @Override
    public DbObjectFqn entityPathToFqn(List<EntityPathNode> entityPath) {
        // Names in the path are unquoted with MySQL rules.
        return EntityPathUtil.toFqn(entityPath, Set.of(), MySqlSqlQuoter::unquoteMySqlIdentifierIfQuoted);
    }

    @Override
    public MySqlDdlReader getDdlReader(List<DbObjectFqn> pathFqns) {
        return new MySqlDdlReader(pathFqns, this);
    }

    @Override
    public Optional<List<GeneratedSqlScript>> generateCustomScripts(String commandName, List<DbObjectFqn> fqns) {
        return MySqlCustomMenuScriptGenerator.generateCustomScripts(commandName, fqns);
    }

    @Override
    public DataInsert createDataInsert(@Nonnull IdGenerator objectIdGenerator, @Nullable AbortTracker abortTracker) {
        return new MySqlDataInsert(this, objectIdGenerator, abortTracker);
    }

    @Override
    public DbTreeSubTreeView navigateToDbObject(DbObjectFqn fqn, boolean addDatabaseAndSchemaNodesForSingleObject) {
        // Always builds into the BROWSER tree, reading both hide preferences from the preference
        // service at call time rather than from a caller.
        return viewBuilder.buildNotLoadedSubtreeForFqn(
            new BuildSubtreeParams<>(fqn, this, connectionContext, DbTreeType.BROWSER,
                    connectionContextCache,
                    getMetadataReader(null, MetadataReaderMode.DIRECT,
                            MetadataReaderCall.DB_TREE),
                    ViewBuilderPreferences.builder()
                        .hideUnnecessaryCategories(preferenceService.getValue(PlatformPluginPreferenceContribution.HIDE_UNNECESSARY_NODES))
                        .hideEmptyCategories(preferenceService.getValue(PlatformPluginPreferenceContribution.HIDE_EMPTY_CATEGORIES))
                        .build(),
                    addDatabaseAndSchemaNodesForSingleObject));
    }

    private TreeNodeIdMapper getNodeIdMapper(DbTreeType type) {
        return connectionContextCache.getNodeIdMapper(type);
    }

    @Override
    public void indexPath(List<EntityToIndex> pathToIndex) {
        // Each database that is found is submitted as a background indexing task bound to this
        // connection context.
        indexPath(pathToIndex, database -> platformBackgroundTaskService.submit(
                connectionContext,
                new MySqlBackgroundObjectsInDatabaseIndexingTask(database.getFqn(), this)));
    }

    /**
     * Finds the database named by the first entity of the path (or the selected or current database
     * if that name is blank) and passes it to {@code databaseToIndexConsumer}.
     */
    public void indexPath(List<EntityToIndex> pathToIndex, Consumer<MySqlDatabase> databaseToIndexConsumer) {
        // The path is validated before any connection is opened.
        validatePathToIndex(pathToIndex);
        var reader = getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.INDEXING);
        // One connection for all this path.
        reader.connectWithThrowingAnyExceptionAndRead((MySqlMetadataReader r) -> {
            SqlQuoter quoter = r.getConnectionSqlQuoter();
            // Only the first path entity is used, and names are compared after normalizing with
            // this connection's quoter, so quoting differences do not prevent a match; if no
            // database matches, the consumer is not called.
            DbObjectUtil.findObjectWithRawNameToFind(r.readDatabases(),
                    databaseNameToIndex(pathToIndex.get(0).entity().getName(), r),
                    name -> MySqlIdentifierUtil.normalizeMySqlIdentifierToCompare(name, quoter))
                    .ifPresent(databaseToIndexConsumer);
            // The callback has to return a value; here nothing is needed.
            return null;
        });
    }

    private String databaseNameToIndex(String selectedDatabaseName, MySqlMetadataReader reader) {
        // A non-blank name from the path wins outright.
        if (!CommonStringUtils.isBlank(selectedDatabaseName)) {
            return selectedDatabaseName;
        }
        // Otherwise the selected database parameter is used, then the server's current database,
        // and finally the empty string.
        return getSelectedDatabase()
                .or(() -> reader.readCurrentDatabase().map(DbObjectName::getName))
                .orElse("");
    }

    public void setDbObjectChangesNotifier(final DbObjectChangesNotifier dbObjectChangesNotifier) {
        // Affects only metadata readers created after this call.
        this.dbObjectChangesNotifier = dbObjectChangesNotifier;
    }
}
