/*
 * Adapts the platform's generic instance contract to Foundry. It builds JDBC connection info and
 * data providers, and checks the bound driver class against the selected connection type before
 * any connection is opened. It builds and refreshes the database tree through the view builder,
 * maps tree nodes and entity paths to FQNs, and submits background indexing for a resolved
 * project. Node id mappers are kept per tree type in a connection-context cache: getDbTreeView
 * stores the mapper that refreshNode, getNodeFqn and getSqlFqn later read, so a tree must be built
 * before its node ids are used. Each metadata reader created here wraps whichever changes notifier
 * is current at that moment.
 */
package com.quabevel.pro.platform.foundry.core;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ResourceUtils;
import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.ViewBuilderPreferences;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCache;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCacheRepository;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.TreeNodeIdMapper;
import com.quabevel.pro.platform.api.model.DbObjectUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.api.notify.DbObjectChangesNotifier;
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
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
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
import com.quabevel.pro.platform.core.dbtree.BuildInitialTreeParams;
import com.quabevel.pro.platform.core.dbtree.BuildSubtreeParams;
import com.quabevel.pro.platform.core.dbtree.RefreshNodeParams;
import com.quabevel.pro.platform.foundry.core.background.FoundryBackgroundObjectsInProjectIndexingTask;
import com.quabevel.pro.platform.foundry.core.connection.info.FoundryJdbcConnectionInfo;
import com.quabevel.pro.platform.foundry.core.dbtree.FoundryViewBuilder;
import com.quabevel.pro.platform.foundry.core.dbtree.treepath.FoundryFqnTreePathUtil;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryIdentifierUtil;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.identifier.FoundrySqlQuoter;
import com.quabevel.pro.platform.foundry.core.jdbc.FoundryDataProvider;
import com.quabevel.pro.platform.foundry.core.model.FoundryProject;
import com.quabevel.pro.platform.foundry.core.sql.FoundrySqlPathAndOverridesGenerator;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReader;
import com.quabevel.pro.platform.foundry.infrastructure.reader.FoundryMetadataReaderImpl;
import com.quabevel.pro.platform.infrastructure.indexing.EntityPathUtil;
import com.quabevel.pro.platform.infrastructure.indexing.IndexingDbObjectChangesNotifier;
import com.quabevel.pro.preference.api.PreferenceService;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform level API for Foundry.
 */
public class FoundryPlatformInstance extends AbstractPlatformInstance implements PlatformInstance {
  private static final Logger log = LoggerFactory.getLogger(FoundryPlatformInstance.class);
  private final FoundryViewBuilder viewBuilder;
  private final ConnectionContext connectionContext;
  /**
   * Obtained once in the constructor from the repository's get-or-create lookup for this context,
   * and holds one node id mapper per tree type.
   */
  private final ConnectionContextCache connectionContextCache;
  private final PreferenceService preferenceService;
  private final PlatformDriverManager platformDriverManager;
  private final PlatformBackgroundTaskService platformBackgroundTaskService;
  /**
   * Not final because setDbObjectChangesNotifier can replace it; readers built earlier keep the
   * notifier object they were given.
   */
  private DbObjectChangesNotifier dbObjectChangesNotifier;

  public FoundryPlatformInstance(FoundryPlatformInfo platformInfo,
                                 ConnectionParameters connectionParameters,
                                 CommandHandler commandHandler,
                                 ConnectionService connectionService,
                                 ConnectionContext context,
                                 FoundryViewBuilder viewBuilder,
                                 ConnectionContextCacheRepository connectionContextCacheRepository,
                                 PreferenceService preferenceService,
                                 PlatformEventSink events,
                                 PlatformDriverManager platformDriverManager,
                                 PlatformBackgroundTaskService platformBackgroundTaskService) {

    super(platformInfo, connectionParameters, commandHandler, connectionService, context);
    connectionContext = context;
    this.viewBuilder = viewBuilder;
    this.preferenceService = preferenceService;
    this.platformDriverManager = platformDriverManager;
    this.platformBackgroundTaskService = platformBackgroundTaskService;
    // Default notifier, used until a setter call replaces it.
    dbObjectChangesNotifier = new IndexingDbObjectChangesNotifier(context, events);

    // The cache receives the same Foundry unquoting function that entityPathToFqn uses for
    // identifiers.
    connectionContextCache =
        connectionContextCacheRepository.getOrCreateCache(context, FoundrySqlQuoter::unquoteFoundryIdentifierIfQuoted);
  }

  /**
   * The selected Space (root-level entity) from the connection parameters.
   */
  public Optional<String> getSelectedSpace() {
    // Looks up the parameter by the root category's override name, also passing the category's own
    // name.
    return getConnectionParameters().getStringValue(
        FoundryPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
        FoundryPlatformInfo.ROOT_ENTITY_CATEGORY.getEntityCategory().getName());
  }

  /**
   * The selected Project (next-to-root entity) from the connection parameters.
   */
  public Optional<String> getSelectedProject() {
    // Same lookup as getSelectedSpace, but for the next-to-root category.
    return getConnectionParameters().getStringValue(
        FoundryPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName(),
        FoundryPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY.getEntityCategory().getName());
  }

  @Override
  public FoundryPlatformInfo getPlatformInfo() {
    // The constructor only accepts a FoundryPlatformInfo and hands it to the base class, which
    // this cast relies on.
    return (FoundryPlatformInfo) platformInfo;
  }

  @Override
  protected String getConnectionCacheInfo() {
    final var parameters = getConnectionParameters();
    // Missing host, connection type or dialect values are passed on as null rather than omitted.
    return ConnectionService.buildConnectionCacheInfoWithParameterValues(
        parameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
        parameters.getStringValue(FoundryJdbcConnectionInfo.INFO_PARAMETER_CONNECTION_TYPE).orElse(null),
        parameters.getStringValue(FoundryJdbcConnectionInfo.INFO_PARAMETER_DIALECT).orElse(null));
  }

  @Override
  public FoundryJdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionOverrides) {
    // The overrides are copied into a new HashMap so later changes to the caller's map do not
    // reach the info; a null map stays null.
    return new FoundryJdbcConnectionInfo(
        connectionParameters,
        connectionOverrides != null ? new HashMap<>(connectionOverrides) : null);
  }

  @Override
  public SqlQuoter getUserInputSqlQuoter() {
    return FoundrySqlQuoter.forConnectionParameters(getConnectionParameters());
  }

  @Override
  protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> providerSupplier) {
    // The provider supplier is ignored because the quoter is derived only from connection
    // parameters, so no open provider is needed.
    return this::getUserInputSqlQuoter;
  }

  @Override
  protected FoundryDataProvider createPlatformDataProvider(
      Map<String, Object> connectionOverrides,
      DataProviderCreationOptions options) throws SQLException {
    final var connectionInfo = createConnectionInfo(connectionOverrides);
    // Checked before buildConnection so a driver mismatch fails without opening a connection.
    verifyDriverMatchesConnectionType(connectionInfo);
    final var connection = connectionService.buildConnection(connectionId, connectionInfo,
        options.isUseCachedConnection());
    // If building the provider fails, the connection has no owner yet, so it is closed here before
    // the error is passed on.
    try {
      return new FoundryDataProvider(connectionInfo, connection, getPlatformInfo().getSqlProcessor(),
          provider -> getOrCreateSqlQuoter(() -> provider));
    } catch (Exception e) {
      ResourceUtils.safeClose(log, connection);
      // Rethrows the original exception unchanged; Java's precise rethrow lets this compile while
      // the method declares only SQLException.
      throw e;
    }
  }

  @Override
  protected FoundryDataProvider createPlatformDataProviderFromConnectionProps(
      ConnectionStringsAndProperties connectionStringsWithProps, DriverProperties driverProps,
      Map<String, Object> executionProps) throws SQLException {
    // Uses empty overrides, unlike createPlatformDataProvider, since the connection comes from the
    // given strings and properties.
    final var connectionInfo = new FoundryJdbcConnectionInfo(connectionParameters, Map.of());
    // The driver class comes straight from driverProps, so the registry lookup in
    // verifyDriverMatchesConnectionType is not needed.
    verifyDriverClass(connectionInfo, driverProps.getClassName());
    final var connection =
        connectionService.buildConnectionByDriverProperties(connectionStringsWithProps, driverProps);
    try {
      return new FoundryDataProvider(connectionInfo, connection, getPlatformInfo().getSqlProcessor(),
          provider -> getOrCreateSqlQuoter(() -> provider));
    } catch (Exception e) {
      ResourceUtils.safeClose(log, connection);
      throw e;
    }
  }

  /**
   * Fails early (before any connection attempt) when the bound Driver entry's class does not match the selected
   * Connection Type. Skipped when no Driver entry is bound yet, or when the entry is not in the Driver registry.
   */
  private void verifyDriverMatchesConnectionType(FoundryJdbcConnectionInfo connectionInfo) {
    final var driverId = connectionInfo.getDriverId();
    // No driver id means no entry is bound yet, so there is nothing to compare.
    if (CommonStringUtils.isBlank(driverId)) {
      return;
    }
    final var driverProperties = platformDriverManager.getDriverProperties(driverId);
    // An id unknown to the driver manager also skips the check rather than failing.
    if (driverProperties == null) {
      return;
    }
    verifyDriverClass(connectionInfo, driverProperties.getClassName());
  }

  private static void verifyDriverClass(FoundryJdbcConnectionInfo connectionInfo, String actualClassName) {
    // A blank class name skips the check; otherwise the names must be exactly equal as strings,
    // with no case folding or trimming.
    if (CommonStringUtils.isBlank(actualClassName)) {
      return;
    }
    final var expectedClassName = connectionInfo.getExpectedDriverClassName();
    if (!actualClassName.equals(expectedClassName)) {
      throw new QuabevelRuntimeException(
          Messages.getDriverClassMismatchMessage(connectionInfo.getConnectionType(), expectedClassName, actualClassName));
    }
  }

  @Override
  public FoundryMetadataReader getMetadataReader(@Nullable AbortedSource abortedSource, MetadataReaderMode mode,
                                                 MetadataReaderCall context) {
    // Builds a new reader on every call. The current notifier is wrapped together with the view
    // builder's extra-text function and the requested mode.
    return new FoundryMetadataReaderImpl(this, abortedSource, context,
        new MetadataReaderDbObjectChangesNotifier(dbObjectChangesNotifier,
            viewBuilder.getExtraTextGenerator()::getExtraText, mode));
  }

  @Override
  public DbTreeView getDbTreeView(ViewBuilderPreferences viewBuilderPreferences, DbTreeType dbTreeType) {
    // A fresh mapper is filled during the build and stored only after buildInitialTree returns, so
    // a failed build leaves the previously stored mapper for this tree type in place.
    final var tempNodeIdMapper = connectionContextCache.createNodeIdMapper();

    final var result = viewBuilder.buildInitialTree(
        new BuildInitialTreeParams<>(
            this,
            connectionContext,
            dbTreeType,
            tempNodeIdMapper,
            getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
            viewBuilderPreferences));

    connectionContextCache.setNodeIdMapper(dbTreeType, tempNodeIdMapper);
    return result;
  }

  @Override
  public TreeNodeView<TreeEntityView, Long> refreshNode(long id, ViewBuilderPreferences viewBuilderPreferences,
                                                        boolean refresh, DbTreeType dbTreeType) {
    // Uses the mapper stored by the last getDbTreeView for this tree type, so the id must come
    // from that tree.
    return viewBuilder.refreshNode(new RefreshNodeParams<>(
        this,
        connectionContext,
        dbTreeType,
        connectionContextCache.getNodeIdMapper(dbTreeType),
        getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
        id,
        viewBuilderPreferences,
        refresh));
  }

  @Override
  public String getSqlFqn(long nodeId, DbTreeType dbTreeType) {
    // Resolves the node to an FQN first, then renders it as a Foundry SQL path using the
    // user-input quoter.
    return FoundrySqlPathAndOverridesGenerator.getFoundryDbObjectSqlPath(getNodeFqn(nodeId, dbTreeType),
        getUserInputSqlQuoter());
  }

  @Override
  public DbObjectFqn getNodeFqn(long nodeId, DbTreeType dbTreeType) {
    // Looks the node up in the mapper for the given tree type and converts its tree path into an
    // FQN.
    return FoundryFqnTreePathUtil.mapTreePathToFqn(getNodeIdMapper(dbTreeType).getTreePathOrThrow(nodeId));
  }

  @Override
  public DbObjectFqn entityPathToFqn(List<EntityPathNode> entityPath) {
    // Passes an empty set to toFqn and unquotes each identifier, then expands any slash-joined
    // dataset name.
    return unpackDatasetFolderPath(
        EntityPathUtil.toFqn(entityPath, Set.of(), FoundrySqlQuoter::unquoteFoundryIdentifierIfQuoted));
  }

  /**
   * Expands a Datasets FQN whose name is a slash-joined path into one FqnComponent per segment (Folders for
   * intermediate segments, Datasets for the last one). A column directly under a Datasets component is re-parented
   * under the expanded dataset. Other FQNs pass through unchanged.
   */
  private DbObjectFqn unpackDatasetFolderPath(DbObjectFqn fqn) {
    // Suppose splitSegments turns a Datasets name into a, b and c under a project. The result is
    // project / Folders a / Folders b / Datasets c.
    if (fqn.isObject(FoundryEntityCategories.DATASETS)) {
      return unpackDatasetComponent(fqn);
    }
    // A column is expanded only when its direct parent is a Datasets component; the column keeps
    // its own name and is appended after the expanded dataset.
    if (fqn.isObject(EntityCategory.TABLE_COLUMNS)
        && fqn.getParentFqnOrThrow().isObject(FoundryEntityCategories.DATASETS)) {
      return unpackDatasetComponent(fqn.getParentFqnOrThrow())
          .append(new FqnComponent(fqn.getObjectNameOrThrow(), EntityCategory.TABLE_COLUMNS));
    }
    return fqn;
  }

  private DbObjectFqn unpackDatasetComponent(DbObjectFqn datasetFqn) {
    // Starts from the dataset's parent, so the original slash-joined dataset component is
    // replaced, not kept.
    var result = datasetFqn.getParentFqnOrThrow();
    final var quotedNodes = FoundryPathUtil.splitSegments(datasetFqn.getObjectNameOrThrow().getName());
    for (var i = 0; i < quotedNodes.size(); i++) {
      // Each segment keeps its quoted form as the raw name and its unquoted form as the second
      // DbObjectName argument.
      final var quotedNode = quotedNodes.get(i);
      // Only the last index becomes a Datasets component. A single segment therefore yields just
      // one Datasets component, and an empty split would leave only the parent.
      result = result.append(new FqnComponent(
          new DbObjectName(quotedNode, FoundrySqlQuoter.unquoteFoundryIdentifierIfQuoted(quotedNode)),
          i < quotedNodes.size() - 1
              ? FoundryEntityCategories.FOLDERS
              : FoundryEntityCategories.DATASETS));
    }
    return result;
  }

  @Override
  public DbTreeSubTreeView navigateToDbObject(DbObjectFqn fqn, boolean returnWholeTree) {
    // Always targets the BROWSER tree. It reads the hide-unnecessary and hide-empty settings from
    // the preference service at call time instead of taking preferences from the caller.
    return viewBuilder.buildNotLoadedSubtreeForFqn(new BuildSubtreeParams<>(
        fqn,
        this,
        this.connectionContext,
        DbTreeType.BROWSER,
        connectionContextCache,
        getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.DB_TREE),
        ViewBuilderPreferences.builder()
            .hideUnnecessaryCategories(preferenceService.getValue(PlatformPluginPreferenceContribution.HIDE_UNNECESSARY_NODES))
            .hideEmptyCategories(preferenceService.getValue(PlatformPluginPreferenceContribution.HIDE_EMPTY_CATEGORIES))
            .build(), returnWholeTree));
  }

  @Override
  public void indexPath(List<EntityToIndex> path) {
    // The default consumer submits a background task that indexes datasets and columns for the
    // resolved project's FQN.
    indexPath(path, project -> platformBackgroundTaskService.submit(connectionContext,
        FoundryBackgroundObjectsInProjectIndexingTask.datasetsAndColumns(project.getFqn(), this)));
  }

  /**
   * @param path                          the entity path to index: a Space and, optionally, a Project within it
   * @param submitBackgroundIndexingTask  runs the indexing task for the project resolved from the path
   */
  public void indexPath(List<EntityToIndex> path, Consumer<FoundryProject> submitBackgroundIndexingTask) {
    // Validation runs even when the path names only a Space, and nothing more happens in that
    // case.
    validatePathToIndex(path);
    final var requestedProject = path.size() > 1;
    if (!requestedProject) {
      // No specific project selected.
      return;
    }
    // Reads every Space with its Projects in one call; only path entries 0 and 1 are used.
    final var projectsBySpace = getMetadataReader(null, MetadataReaderMode.DIRECT, MetadataReaderCall.INDEXING)
        .connectWithThrowingAnyExceptionAndRead(FoundryMetadataReader::readProjectsBySpace);
    // The Space is matched by its normalized name, then the Project is matched within that Space's
    // list. If either is not found, no task is submitted.
    DbObjectUtil.findObjectWithRawNameToFind(List.copyOf(projectsBySpace.keySet()), path.get(0).entity().getName(),
            FoundryIdentifierUtil::normalizeFoundryIdentifierToCompare)
        .flatMap(space -> DbObjectUtil.findObjectWithRawNameToFind(projectsBySpace.get(space),
            path.get(1).entity().getName(), FoundryIdentifierUtil::normalizeFoundryIdentifierToCompare))
        .ifPresent(submitBackgroundIndexingTask);
  }

  private TreeNodeIdMapper getNodeIdMapper(DbTreeType dbTreeType) {
    // Returns whatever mapper the cache holds for this tree type, which getDbTreeView sets.
    return connectionContextCache.getNodeIdMapper(dbTreeType);
  }

  public void setDbObjectChangesNotifier(final DbObjectChangesNotifier dbObjectChangesNotifier) {
    // Only readers created after this call, through getMetadataReader, use the new notifier.
    this.dbObjectChangesNotifier = dbObjectChangesNotifier;
  }
}
