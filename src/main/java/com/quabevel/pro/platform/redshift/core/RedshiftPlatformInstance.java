/*
 * Serves one Redshift connection: it creates data providers, answers database-tree requests
 * through the view builder, and indexes schemas in the background. The constructor sets up two
 * things that later calls share. One is a change notifier, which every metadata reader wraps. The
 * other is a per-connection cache, which keeps one node id mapper per tree type. getDbTreeView
 * stores that mapper, and refreshNode, getNodeFqn and getSqlFqn read it back, so a tree of a given
 * type must be built before its node ids can be resolved. Tree calls read metadata in DIRECT mode,
 * while indexPath submits a task that reads in BACKGROUND mode.
 */
package com.quabevel.pro.platform.redshift.core;

import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ResourceUtils;
import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCache;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCacheRepository;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.MetadataReaderCall;
import com.quabevel.pro.platform.commonapi.MetadataReaderDbObjectChangesNotifier;
import com.quabevel.pro.platform.commonapi.MetadataReaderMode;
import com.quabevel.pro.platform.commonapi.PlatformInstance;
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
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.preference.PlatformPluginPreferenceContribution;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.platform.core.background.AbstractBackgroundObjectsInSchemaIndexingTask;
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;
import com.quabevel.pro.platform.infrastructure.indexing.EntityPathUtil;
import com.quabevel.pro.platform.infrastructure.indexing.IndexingDbObjectChangesNotifier;
import com.quabevel.pro.platform.redshift.core.connection.info.RedshiftJdbcConnectionInfo;
import com.quabevel.pro.platform.redshift.core.dbtree.RedshiftViewBuilder;
import com.quabevel.pro.platform.redshift.core.identifier.RedshiftSqlIdentifierSemantics;
import com.quabevel.pro.platform.redshift.core.identifier.RedshiftSqlQuoter;
import com.quabevel.pro.platform.redshift.core.identifier.RedshiftUserInputSqlQuoter;
import com.quabevel.pro.platform.redshift.core.jdbc.RedshiftDataProvider;
import com.quabevel.pro.platform.redshift.core.model.schema.RedshiftSchema;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.RedshiftMetadataReader;
import com.quabevel.pro.platform.redshift.infrastructure.redshift.reader.RedshiftMetadataReaderImpl;
import com.quabevel.pro.preference.api.PreferenceService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One Redshift connection: data providers, the database tree over the Redshift metadata reader, and indexing of
 * schemas.
 */
public class RedshiftPlatformInstance extends AbstractPlatformInstance implements PlatformInstance {
    /**
     * Only used to log a failure while closing a connection that dataProvider could not hand over.
     */
    private static final Logger log = LoggerFactory.getLogger(RedshiftPlatformInstance.class);

    /**
     * Builds and refreshes tree nodes. Its extra text generator is also passed to every metadata
     * reader's change notifier.
     */
    private final RedshiftViewBuilder viewBuilder;
    /**
     * Holds, per tree type, the mapper between node ids and tree paths that the tree calls below
     * rely on.
     */
    private final ConnectionContextCache connectionContextCache;
    private final PreferenceService preferenceService;
    private final PlatformBackgroundTaskService platformBackgroundTaskService;
    /**
     * Created once per instance, so every metadata reader reports changes through the same
     * notifier.
     */
    private final IndexingDbObjectChangesNotifier dbObjectChangesNotifier;

    public RedshiftPlatformInstance(RedshiftPlatformInfo platformInfo, ConnectionParameters connectionParameters,
                                    CommandHandler commandHandler, ConnectionService connectionService,
                                    ConnectionContext connectionContext, RedshiftViewBuilder viewBuilder,
                                    ConnectionContextCacheRepository connectionContextCacheRepository,
                                    PreferenceService preferenceService, PlatformEventSink platformEventSink,
                                    PlatformBackgroundTaskService platformBackgroundTaskService) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
        this.viewBuilder = viewBuilder;
        this.preferenceService = preferenceService;
        this.platformBackgroundTaskService = platformBackgroundTaskService;
        // Built before the cache lookup below, so it is ready for any metadata reader created
        // afterwards.
        dbObjectChangesNotifier = new IndexingDbObjectChangesNotifier(connectionContext, platformEventSink);
        // The cache for this connection context is reused if it already exists, and it is given
        // the user-input quoter's unquote function.
        connectionContextCache = connectionContextCacheRepository.getOrCreateCache(connectionContext,
                RedshiftUserInputSqlQuoter.REDSHIFT_INPUT_SQL_QUOTER::unquoteIdentifierIfQuoted);
    }

    /**
     * The database the connection is set to, looked up in the connection parameters under the root
     * entity category's override name and name. Empty when no value is found. Used to choose which
     * database the first tree opens and which database indexing uses when given a blank name.
     */
    public Optional<String> getSelectedDatabase() {
        return getConnectionParameters().getStringValue(RedshiftPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
                RedshiftPlatformInfo.ROOT_ENTITY_CATEGORY.getEntityCategory().getName());
    }

    @Override
    public RedshiftPlatformInfo getPlatformInfo() {
        // The cast holds because the constructor only accepts a RedshiftPlatformInfo.
        return (RedshiftPlatformInfo) platformInfo;
    }

    @Override
    public Optional<SqlIdentifierSemantics> getSqlIdentifierSemantics() {
        return Optional.of(RedshiftSqlIdentifierSemantics.REDSHIFT_SQL_IDENTIFIER_SEMANTICS);
    }

    @Override
    protected String getConnectionCacheInfo() {
        // A missing host or port is passed on as null.
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null));
    }

    @Override
    protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier) {
        // Each get() makes a new quoter bound to whatever data provider the supplier returns at
        // that moment.
        return () -> new RedshiftSqlQuoter(dataProviderSupplier.get());
    }

    @Override
    public SqlQuoter getUserInputSqlQuoter() {
        return RedshiftUserInputSqlQuoter.REDSHIFT_INPUT_SQL_QUOTER;
    }

    @Override
    public RedshiftJdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        // The overrides map is copied, so later changes by the caller don't reach the connection
        // info. A null map stays null.
        return new RedshiftJdbcConnectionInfo(connectionParameters,
                connectionPropertiesOverrides != null ? new HashMap<>(connectionPropertiesOverrides) : null);
    }

    @Override
    protected RedshiftDataProvider createPlatformDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                                              DataProviderCreationOptions options) throws SQLException {
        // The connection info is built first, so the same info both opens the connection and sets
        // up the provider's search path.
        var connectionInfo = createConnectionInfo(connectionPropertiesOverrides);
        return dataProvider(connectionInfo,
                connectionService.buildConnection(connectionId, connectionInfo, options.isUseCachedConnection()));
    }

    @Override
    protected RedshiftDataProvider createPlatformDataProviderFromConnectionProps(
            ConnectionStringsAndProperties connectionStringsAndProperties, DriverProperties driverProperties,
            Map<String, Object> connectionPropertiesOverrides) throws SQLException {
        // The connection comes from the given strings and driver properties, but the schema used
        // for the search path still comes from connection info built from the overrides.
        return dataProvider(createConnectionInfo(connectionPropertiesOverrides),
                connectionService.buildConnectionByDriverProperties(connectionStringsAndProperties, driverProperties));
    }

    /**
     * The session starts in the connection's schema; on a failure the connection is closed.
     */
    private RedshiftDataProvider dataProvider(RedshiftJdbcConnectionInfo connectionInfo, Connection connection) {
        try {
            // The provider receives a factory that asks the instance for a quoter bound to that
            // same provider.
            var dataProvider = new RedshiftDataProvider(connectionInfo, connection, getPlatformInfo().getSqlProcessor(),
                    provider -> getOrCreateSqlQuoter(() -> provider));
            // If setting the search path throws, the catch below closes the connection, since no
            // provider owns it yet.
            dataProvider.setSearchPath(connectionInfo.getSchema());
            return dataProvider;
        } catch (RuntimeException e) {
            // Without this close, a connection whose provider setup failed would stay open,
            // because nothing else refers to it.
            ResourceUtils.safeClose(log, connection);
            throw e;
        }
    }

    @Override
    public RedshiftMetadataReader getMetadataReader(@Nullable AbortedSource abortedSource, MetadataReaderMode mode,
                                                    MetadataReaderCall call) {
        // A new reader is made on each call. Its notifier combines the shared changes notifier,
        // the view builder's extra text and the given mode.
        return new RedshiftMetadataReaderImpl(this, abortedSource, call, new MetadataReaderDbObjectChangesNotifier(
                dbObjectChangesNotifier, viewBuilder.getExtraTextGenerator()::getExtraText, mode));
    }

    @Override
    public DbTreeView getDbTreeView(ViewBuilderPreferences viewBuilderPreferences, DbTreeType type) {
        // The tree is built into a fresh mapper. If buildInitialTree throws, the stored mapper for
        // this type is left as it was.
        var tempNodeIdMapper = connectionContextCache.createNodeIdMapper();
        var dbTreeView = viewBuilder.buildInitialTree(new BuildInitialTreeParams<>(this, connectionContext, type,
                tempNodeIdMapper, getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
                viewBuilderPreferences));
        // The mapper is stored only after a successful build, so later node ids resolve against
        // this tree.
        connectionContextCache.setNodeIdMapper(type, tempNodeIdMapper);
        return dbTreeView;
    }

    @Override
    public TreeNodeView<TreeEntityView, Long> refreshNode(long nodeId, ViewBuilderPreferences viewBuilderPreferences,
                                                          boolean lazyRefresh, DbTreeType type) {
        // Uses the mapper stored by the last getDbTreeView for this type, so nodeId must come from
        // that tree.
        return viewBuilder.refreshNode(new RefreshNodeParams<>(this, connectionContext, type,
                connectionContextCache.getNodeIdMapper(type),
                getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
                nodeId, viewBuilderPreferences, lazyRefresh));
    }

    /**
     * Statements run in the object's database, so its name is left out: schema.table, schema.table.column.
     */
    @Override
    public String getSqlFqn(long nodeId, DbTreeType type) {
        // Example: components dev, public, orders give "public.orders". A single component such as
        // dev is kept as "dev". Names are joined as they are, with no quoting added.
        var names = getNodeFqn(nodeId, type).getComponents().stream().map(FqnComponent::getName).toList();
        return String.join(".", names.size() > 1 ? names.subList(1, names.size()) : names);
    }

    @Override
    public DbObjectFqn getNodeFqn(long nodeId, DbTreeType type) {
        // Throws when the stored mapper for this type has no path for nodeId.
        return RedshiftViewBuilder.mapTreePathToFqn(
                connectionContextCache.getNodeIdMapper(type).getTreePathOrThrow(nodeId));
    }

    @Override
    public DbObjectFqn entityPathToFqn(List<EntityPathNode> entityPath) {
        // Each name in the path is unquoted with the user-input quoter.
        return EntityPathUtil.toFqn(entityPath, Set.of(),
                RedshiftUserInputSqlQuoter.REDSHIFT_INPUT_SQL_QUOTER::unquoteIdentifierIfQuoted);
    }

    @Override
    public DbTreeSubTreeView navigateToDbObject(DbObjectFqn fqn, boolean addDatabaseAndSchemaNodesForSingleObject) {
        // Always targets the BROWSER tree. Its hide preferences are read from the preference
        // service at call time rather than taken from the caller.
        return viewBuilder.buildNotLoadedSubtreeForFqn(new BuildSubtreeParams<>(fqn, this, connectionContext,
                DbTreeType.BROWSER, connectionContextCache,
                getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
                ViewBuilderPreferences.builder()
                        .hideUnnecessaryCategories(preferenceService.getValue(
                                PlatformPluginPreferenceContribution.HIDE_UNNECESSARY_NODES))
                        .hideEmptyCategories(preferenceService.getValue(
                                PlatformPluginPreferenceContribution.HIDE_EMPTY_CATEGORIES))
                        .build(),
                addDatabaseAndSchemaNodesForSingleObject));
    }

    /**
     * Indexes the tables and views, with their columns, of the path's schema, or of every user schema of the
     * path's database (the connection's database when the name is blank).
     */
    @Override
    public void indexPath(List<EntityToIndex> pathToIndex) {
        // The path is checked before its first and second entries are read below.
        validatePathToIndex(pathToIndex);
        String databaseName = pathToIndex.get(0).entity().getName();
        // Example: a blank first name with a connection set to "dev" indexes database dev. If the
        // connection names no database either, the empty string is used.
        var databaseFqn = new DbObjectFqn(new FqnComponent(new DbObjectName(CommonStringUtils.isBlank(databaseName)
                ? getSelectedDatabase().orElse("") : databaseName), EntityCategory.DATABASES));
        // A second entry limits indexing to that one schema. Any entries after it are ignored.
        Optional<String> schemaName = pathToIndex.size() > 1
                ? Optional.of(pathToIndex.get(1).entity().getName()) : Optional.empty();
        // The work runs as a background task, so indexPath returns before any reading happens.
        platformBackgroundTaskService.submit(connectionContext,
                new AbstractBackgroundObjectsInSchemaIndexingTask<>(databaseFqn, this) {
                    @Override
                    protected void doRun() {
                        // The task itself is passed as the abort source, and the reader connects
                        // to the database FQN the task was created with.
                        platformInstance.getMetadataReader(this, MetadataReaderMode.BACKGROUND,
                                MetadataReaderCall.INDEXING).connectWithThrowingAnyExceptionAndRun(rootObjectFqn,
                                (RedshiftMetadataReader reader) -> {
                                    try {
                                        // Schemas are indexed one after another on the same
                                        // connected reader.
                                        schemasToIndex(reader).forEach(schema -> indexSchema(reader, schema));
                                    } finally {
                                        // Runs in finally, so the index is refreshed even when
                                        // reading a schema throws partway through.
                                        reader.triggerIndexRefresh();
                                    }
                                });
                    }

                    private List<DbObjectFqn> schemasToIndex(RedshiftMetadataReader reader) {
                        // A named schema is indexed without first checking that it exists. Without
                        // a name, every schema of the database is read and the system schemas are
                        // dropped.
                        return schemaName.map(name -> List.of(RedshiftSchema.fqn(rootObjectFqn,
                                        new DbObjectName(name), EntityCategory.SCHEMAS)))
                                .orElseGet(() -> reader.readSchemas(rootObjectFqn).stream().map(RedshiftSchema::fqn)
                                        .filter(schema -> !RedshiftSchema.isRedshiftSystemSchema(schema)).toList());
                    }

                    private void indexSchema(RedshiftMetadataReader reader, DbObjectFqn schemaFqn) {
                        // Tables and views are gathered into one list, so their columns can be
                        // read in a single call.
                        var objects = new ArrayList<DbObjectFqn>();
                        // When this result is empty, no tables are added, but views are still
                        // read.
                        skipIfFailed("tables", () -> reader.readTablesForSchema(schemaFqn))
                                .ifPresent(tables -> tables.forEach(table -> objects.add(table.getFqn())));
                        skipIfFailed("views", () -> reader.readViewsForSchema(schemaFqn))
                                .ifPresent(views -> views.forEach(view -> objects.add(view.getFqn())));
                        // An empty schema, or one whose table and view reads both came back empty,
                        // makes no column read.
                        if (!objects.isEmpty()) {
                            skipIfFailed("columns", () -> reader.readColumnsForObjectsWithColumns(objects));
                        }
                    }
                });
    }

    /**
     * The database an FQN is read in: its own, or the connection's when it names none.
     */
    public Map<String, Object> getOverridesForFqn(DbObjectFqn fqn) {
        // Example: the FQN dev.public.orders gives a map from the root override name to the
        // unquoted name "dev". An FQN with no database component gives an empty map, so the
        // connection's own database is used.
        return fqn.getComponents().stream().filter(component -> component.getCategory() == EntityCategory.DATABASES)
                .findFirst()
                .<Map<String, Object>>map(database -> Map.of(
                        RedshiftPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(), database.getUnquotedName()))
                .orElse(Map.of());
    }
}
