/*
 * Describes the Foundry platform to the host application and creates a FoundryPlatformInstance for
 * each connection. It reports the category tree, the root and next-to-root categories,
 * capabilities, security parameters and script support. The hierarchy comes from
 * FoundryEntityCategories, with spaces as the root and projects as the next level, each with its
 * own override name. The injected collaborators are kept in final fields and handed to every
 * instance, so all instances share the same services. The SQL generator provider, entity creator,
 * table columns provider and capabilities are built anew on each call and are not cached.
 */
package com.quabevel.pro.platform.foundry.core;

import static com.quabevel.pro.platform.commonapi.Messages.getCommandNotRecognizedMessage;
import static com.quabevel.pro.platform.commonapi.aginityscript.QuabevelScriptStagedDataSupport.StagedDataMode.CTE;
import static com.quabevel.pro.platform.commonapi.aginityscript.QuabevelScriptStagedDataSupport.StagedDataMode.SUBQUERY;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCacheRepository;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.aginityscript.QuabevelScriptStagedDataSupport;
import com.quabevel.pro.platform.commonapi.aginityscript.QuabevelScriptSupport;
import com.quabevel.pro.platform.commonapi.aginityscript.EntityCreator;
import com.quabevel.pro.platform.commonapi.aginityscript.TableColumnsProvider;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformDateTimeFormatDefinition;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformFeatures;
import com.quabevel.pro.platform.commonapi.capabilities.csl.CslCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.explain.ExplainCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.scheduling.SchedulingCapabilities;
import com.quabevel.pro.platform.commonapi.connection.CommandConnect;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dataimport.bulkload.BulkLoadCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.DataInsertCapabilities;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypesDescriptor;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.event.internal.PlatformEventSink;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.metadatareader.jdbc.reader.JdbcMetadataTableColumnsProvider;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.foundry.core.aginityscript.FoundryQuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.foundry.core.aginityscript.FoundryEntityCreator;
import com.quabevel.pro.platform.foundry.core.command.handler.FoundryCommandHandler;
import com.quabevel.pro.platform.foundry.core.datatype.FoundryDataTypeConverter;
import com.quabevel.pro.platform.foundry.core.dbtree.FoundryViewBuilder;
import com.quabevel.pro.platform.foundry.di.FoundryScope;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FoundryPlatformInfo implements PlatformInfo, QuabevelScriptSupport {

  /**
   * Spaces are the root category and are paired with the name space.
   */
  public static final RootEntityCategory ROOT_ENTITY_CATEGORY = new RootEntityCategory(
      FoundryEntityCategories.SPACES,
      "space");

  /**
   * Projects sit one level below spaces; getNextToRootOverride always reports this category.
   */
  public static final RootEntityCategory NEXT_TO_ROOT_ENTITY_CATEGORY = new RootEntityCategory(
      FoundryEntityCategories.PROJECTS,
      "project");

  private final ConnectionService connectionService;
  private final UserClientService userService;
  private final FoundryCommandHandler commandHandler;
  private final ConnectionEditorView connectionEditorView;
  private final PlatformEventHandler eventHandler;
  private final SqlProcessor sqlProcessor;
  private final FoundryViewBuilder viewBuilder;
  private final ConnectionContextCacheRepository connectionContextCacheRepository;
  private final PreferenceService preferenceService;
  private final PlatformEventSink events;
  private final PlatformDriverManager platformDriverManager;
  private final PlatformBackgroundTaskService platformBackgroundTaskService;

  @Inject
  public FoundryPlatformInfo(
      @FoundryScope final ConnectionService connectionService,
      final UserClientService userService,
      final FoundryCommandHandler commandHandler,
      @FoundryScope final ConnectionEditorView connectionEditorView,
      @FoundryScope final PlatformEventHandler eventHandler,
      @FoundryScope final SqlProcessor sqlProcessor,
      final FoundryViewBuilder viewBuilder,
      final ConnectionContextCacheRepository connectionContextCacheRepository,
      final PreferenceService preferenceService,
      final PlatformEventSink events,
      final PlatformDriverManager platformDriverManager,
      final PlatformBackgroundTaskService platformBackgroundTaskService) {
    this.connectionService = connectionService;
    this.userService = userService;
    this.commandHandler = commandHandler;
    this.connectionEditorView = connectionEditorView;
    this.eventHandler = eventHandler;
    this.sqlProcessor = sqlProcessor;
    this.viewBuilder = viewBuilder;
    this.connectionContextCacheRepository = connectionContextCacheRepository;
    this.preferenceService = preferenceService;
    this.events = events;
    this.platformDriverManager = platformDriverManager;
    this.platformBackgroundTaskService = platformBackgroundTaskService;
  }

  @Override
  public Platform getPlatform() {
    return FoundryPlatform.FOUNDRY;
  }

  @Override
  public RootEntityCategory getRootEntityCategory() {
    return ROOT_ENTITY_CATEGORY;
  }

  @Override
  public Optional<RootEntityCategory> getNextToRootOverride() {
    // Always present, so callers always see projects as the level directly below spaces.
    return Optional.of(NEXT_TO_ROOT_ENTITY_CATEGORY);
  }

  @Override
  public TreeView<EntityCategory, String> getCategoryTree() {
    // Returns the precomputed static tree instead of rebuilding it, so every caller gets the same
    // object; the same applies to the path map below.
    return FoundryEntityCategories.CATEGORY_TREE;
  }

  @Override
  public Map<Integer, List<FqnPath>> getPathsByDotLevel() {
    return FoundryEntityCategories.PATHS_BY_DOT_LEVEL;
  }

  @Override
  public String getDefaultRootEntityName() {
    // There is no default space name, and the next-to-root default name and the required overrides
    // below are empty as well.
    return "";
  }

  @Override
  public Optional<String> getNextToRootOverrideDefaultName() {
    return Optional.empty();
  }

  @Override
  public Collection<String> getRequiredOverrides() {
    return Set.of();
  }

  /**
   * The command key decides which overrides to clear. get_spaces clears both the space and the
   * project overrides. get_projects clears only the project override and leaves the chosen space
   * in place. Any other key throws QuabevelRuntimeException with a not-recognized message, so
   * callers must pass one of these two commands.
   */
  @Override
  public Collection<String> getOverridesToClearForCommand(final String commandKey, final CommandConnect connect) {
    if ("get_spaces".equals(commandKey)) {
      return Set.of(
          ROOT_ENTITY_CATEGORY.getOverrideName(),
          NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName()
      );
    } else if ("get_projects".equals(commandKey)) {
      return Set.of(
          NEXT_TO_ROOT_ENTITY_CATEGORY.getOverrideName()
      );
    } else {
      throw new QuabevelRuntimeException(getCommandNotRecognizedMessage(commandKey));
    }
  }

  @Override
  public SecurityParameters getSecurityParameters() {
    // Authentication is by token, and the second value is left null.
    return new SecurityParameters("token", null);
  }

  @Override
  public ConnectionEditorView getConnectionEditorView() {
    return connectionEditorView;
  }

  @Override
  public FoundryPlatformInstance createPlatformInstance(final String connectionId,
                                                        final ConnectionParameters connectionParameters) {
    // Delegates to the three-argument form, using the current user's id from the user service.
    return createPlatformInstance(connectionId, userService.existingCurrentUserId(), connectionParameters);
  }

  @Override
  public FoundryPlatformInstance createPlatformInstance(final String connectionId, final String userId,
                                                        final ConnectionParameters connectionParameters) {
    // Each call builds a new instance with a new ConnectionContext for this user and connection,
    // passing in this object's injected services.
    return new FoundryPlatformInstance(this, connectionParameters, commandHandler, connectionService,
        new ConnectionContext(userId, connectionId), viewBuilder, connectionContextCacheRepository, preferenceService,
        events, platformDriverManager, platformBackgroundTaskService);
  }

  @Override
  public PlatformEventHandler getEventHandler() {
    return eventHandler;
  }

  @Override
  public SqlProcessor getSqlProcessor() {
    return sqlProcessor;
  }

  @Override
  public PlatformCapabilities getCapabilities() {
    // Builds a new capabilities object on each call. The supported types and date-time terms come
    // from getTypesDescriptor, which is empty here, so this platform lists no types or terms of
    // its own. Tree-node actions are flattened from the action manager's map of lists into one
    // list, and the map keys are dropped. RUN_BATCHES is the only feature enabled, and the CSL and
    // scheduling capabilities are built with true.
    final var typesDescriptor = getTypesDescriptor();
    return new PlatformCapabilities(
        BulkLoadCapabilities.DEFAULT,
        DataInsertCapabilities.DEFAULT,
        typesDescriptor.supportedTypes(),
        new PlatformDateTimeFormatDefinition(typesDescriptor.supportedDateTimeTerms(), List.of()),
        viewBuilder.getDbTreeNodeActionManager().getActions().values().stream()
            .flatMap(Collection::stream)
            .toList(),
        EnumSet.of(PlatformFeatures.RUN_BATCHES),
        new CslCapabilities(true),
        ExplainCapabilities.DEFAULT,
        new SchedulingCapabilities(true));
  }

  @Override
  public PlatformTypesDescriptor getTypesDescriptor() {
    return PlatformTypesDescriptor.empty();
  }

  @Override
  public PlatformRuntimeInfo getRuntimeInfo() {
    // Both strings are fixed, so the runtime info holds nothing specific to a connection.
    return new PlatformRuntimeInfo("Foundry", "foundry");
  }

  @Override
  public FoundryQuabevelScriptSqlGeneratorProvider getSqlGeneratorProvider() {
    // A new generator provider is created on each call and is not cached.
    return new FoundryQuabevelScriptSqlGeneratorProvider();
  }

  @Override
  public TableColumnsProvider getTableColumnsProvider(
      final DataProvider dataProvider,
      final SqlQuoterContainer quoterContainer) {
    // Reads table columns through JDBC metadata with Foundry's data type converter, passing the
    // space and project categories that this class uses as its root and next-to-root levels.
    return new JdbcMetadataTableColumnsProvider(
        dataProvider,
        quoterContainer,
        FoundryDataTypeConverter.DATA_TYPE_CONVERTER,
        ROOT_ENTITY_CATEGORY.getEntityCategory(),
        NEXT_TO_ROOT_ENTITY_CATEGORY.getEntityCategory());
  }

  @Override
  public EntityCreator getEntityCreator() {
    // A new entity creator is created on each call.
    return new FoundryEntityCreator();
  }

  @Override
  public QuabevelScriptStagedDataSupport getStagedDataSupport() {
    // The lambda implements the interface's single method; staged data may be expressed as a CTE
    // or as a subquery, listed in that order.
    return () -> List.of(CTE, SUBQUERY);
  }
}
