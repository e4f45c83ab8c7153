/*
 * Supplies the MySQL answers to the platform layer: fixed catalog values such as the root
 * category, category tree, limits, type descriptor and security mode, plus factories that combine
 * injected services into per-connection instances and script helpers. The constructor only stores
 * its collaborators, and createPlatformInstance later hands most of them, together with a new
 * ConnectionContext, to each MySqlPlatformInstance. The limits and type descriptor are static and
 * shared by every instance of this class, while the script helpers and the capability object are
 * built anew on each call. getCapabilities gathers data-insert options, supported types, date-time
 * terms, tree node actions and feature flags into one PlatformCapabilities.
 */
package com.quabevel.pro.platform.mysql.core;

import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCacheRepository;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.PlatformLimits;
import com.quabevel.pro.platform.commonapi.PlatformSchemaHelper;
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
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dataimport.ExistingTableAction;
import com.quabevel.pro.platform.commonapi.dataimport.bulkload.BulkLoadCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.DataInsertCapabilities;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeChecker;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypeConverter;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypesDescriptor;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.event.internal.PlatformEventSink;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.metadata.QuerySingleResultRowsProvider;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.commonapi.util.CategoryAndName;
import com.quabevel.pro.platform.mysql.core.aginityscript.MySqlQuabevelScriptSqlGeneratorProvider;
import com.quabevel.pro.platform.mysql.core.aginityscript.MySqlEntityCreator;
import com.quabevel.pro.platform.mysql.core.aginityscript.MySqlTableColumnsProvider;
import com.quabevel.pro.platform.mysql.core.command.handler.MySqlCommandHandler;
import com.quabevel.pro.platform.mysql.core.dataimport.datainsert.view.MySqlDataInsertView;
import com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeChecker;
import com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypes;
import com.quabevel.pro.platform.mysql.core.datatype.descriptor.MySqlDateTimeDescriptor;
import com.quabevel.pro.platform.mysql.core.dbtree.MySqlViewBuilder;
import com.quabevel.pro.platform.mysql.di.MySqlScope;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.processor.api.FileType;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * links all platform classes together
 */
public class MySqlPlatformInfo implements PlatformInfo, PlatformSchemaHelper, QuabevelScriptSupport {

    /**
     * Root of the entity hierarchy. getRootEntityCategory returns it, and getPathToIndex uses its
     * entity category for the fallback path.
     */
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;
    /**
     * Only feeds LIMITS below, so getLimits reports 64 as the table name length limit.
     */
    private static final int MAX_TABLE_NAME_LENGTH = 64;
    private static final PlatformLimits LIMITS = PlatformLimits.builder().maxTableNameLength(MAX_TABLE_NAME_LENGTH).build();
    /**
     * Built once at class load and returned by getTypesDescriptor, so getCapabilities and all
     * callers share this object. The converter takes MySQL types by position, and two of those
     * positions are passed null, so no MySQL type is supplied for them.
     */
    private static final PlatformTypesDescriptor TYPES_DESCRIPTOR = new PlatformTypesDescriptor(
            new MySqlDateTimeDescriptor(),
            MySqlDataTypes.PLATFORM_TYPE_REPRESENTATIONS,
            PlatformTypeConverter.of(
                    MySqlDataTypes.INT,
                    MySqlDataTypes.BIGINT,
                    MySqlDataTypes.DOUBLE,
                    null,
                    MySqlDataTypes.DECIMAL,
                    MySqlDataTypes.DATE,
                    MySqlDataTypes.TIME,
                    MySqlDataTypes.DATETIME,
                    null,
                    MySqlDataTypes.TEXT,
                    MySqlDataTypes.PLATFORM_TYPE_REPRESENTATIONS,
                    MySqlDataTypes.PRIMITIVE_DATA_TYPES
            )
    );

    /**
     * Injected collaborators. Most are only passed on to MySqlPlatformInstance. userService
     * supplies the current user id, viewBuilder is also read for tree actions in getCapabilities,
     * and connectionEditorView, sqlProcessor and eventHandler are returned directly by getters.
     */
    private final ConnectionService connectionService;
    private final UserClientService userService;
    private final MySqlCommandHandler commandHandler;
    private final ConnectionEditorView connectionEditorView;
    private final PlatformEventHandler eventHandler;
    private final SqlProcessor sqlProcessor;
    private final MySqlViewBuilder viewBuilder;
    private final ConnectionContextCacheRepository connectionContextCacheRepository;
    private final PreferenceService preferenceService;
    private final PlatformEventSink events;
    private final PlatformBackgroundTaskService platformBackgroundTaskService;

    @Inject
    public MySqlPlatformInfo(@MySqlScope ConnectionService connectionService, UserClientService userService,
                            MySqlCommandHandler commandHandler, @MySqlScope ConnectionEditorView connectionEditorView, @MySqlScope PlatformEventHandler eventHandler, @MySqlScope SqlProcessor sqlProcessor,
                            MySqlViewBuilder viewBuilder, ConnectionContextCacheRepository connectionContextCacheRepository,
                             PreferenceService preferenceService, PlatformEventSink events, PlatformBackgroundTaskService platformBackgroundTaskService) {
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
        this.platformBackgroundTaskService = platformBackgroundTaskService;
    }

    @Override
    public Platform getPlatform() {
        // The same constant on every call, so identity comparisons against MySqlPlatform.MYSQL
        // hold.
        return MySqlPlatform.MYSQL;
    }

    @Override
    public RootEntityCategory getRootEntityCategory() {
        return ROOT_ENTITY_CATEGORY;
    }

    @Override
    public Optional<RootEntityCategory> getNextToRootOverride() {
        // No level is placed between the root and its children, which matches
        // getNextToRootOverrideDefaultName also returning empty.
        return Optional.empty();
    }

    @Override
    public TreeView<EntityCategory, String> getCategoryTree() {
        // Static tree shared by all instances; callers receive the same object each time.
        return MySqlEntityCategories.CATEGORY_TREE;
    }

    @Override
    public Map<Integer, List<FqnPath>> getPathsByDotLevel() {
        // Static map from MySqlEntityCategories keyed by dot level, shared like the category tree.
        return MySqlEntityCategories.PATHS_BY_DOT_LEVEL;
    }

    @Override
    public String getDefaultRootEntityName() {
        // Same name as the single fallback entry that getPathToIndex builds.
        return "";
    }

    @Override
    public List<CategoryAndName> getPathToIndex(String connectionId, ConnectionParameters connectionParameters,
                                                Map<String, Object> sessionOverrides) {
        // The interface default is tried first, and a non-empty result is returned unchanged. Only
        // an empty result falls through to the one-element root path.
        List<CategoryAndName> pathToIndex = PlatformInfo.super.getPathToIndex(connectionId, connectionParameters, sessionOverrides);
        if (!pathToIndex.isEmpty()) {
            return pathToIndex;
        }
        // fall back to the root category with an empty name
        return List.of(new CategoryAndName(ROOT_ENTITY_CATEGORY.getEntityCategory(), ""));
    }

    @Override
    public Optional<String> getNextToRootOverrideDefaultName() {
        return Optional.empty();
    }

    @Override
    public Collection<String> getRequiredOverrides() {
        // No session override is required before connecting, and the next method clears none for
        // any command.
        return Set.of();
    }

    @Override
    public Collection<String> getOverridesToClearForCommand(String commandKey, CommandConnect connect) {
        return Set.of();
    }

    @Override
    public SecurityParameters getSecurityParameters() {
        // Connections authenticate with a user name and a password.
        return SecurityParameters.USER_AND_PASSWORD;
    }

    @Override
    public ConnectionEditorView getConnectionEditorView() {
        return connectionEditorView;
    }

    @Override
    public MySqlPlatformInstance createPlatformInstance(String connectionId, ConnectionParameters connectionParameters) {
        // Resolves the current user through userService and delegates to the three-argument
        // overload, so both overloads build instances the same way.
        return createPlatformInstance(connectionId, userService.existingCurrentUserId(), connectionParameters);
    }

    @Override
    public MySqlPlatformInstance createPlatformInstance(String connectionId, String userId, ConnectionParameters connectionParameters) {
        // Each call yields a new instance with its own ConnectionContext for this userId and
        // connectionId. The shared services are passed as the same objects held here, and `this`
        // lets the instance query this platform info.
        return new MySqlPlatformInstance(this, connectionParameters, commandHandler, connectionService,
                new ConnectionContext(userId, connectionId), viewBuilder,
                connectionContextCacheRepository, preferenceService, events, platformBackgroundTaskService);
    }

    @Override
    public SqlProcessor getSqlProcessor() {
        return sqlProcessor;
    }

    @Override
    public PlatformTypesDescriptor getTypesDescriptor() {
        return TYPES_DESCRIPTOR;
    }

    @Override
    public PlatformRuntimeInfo getRuntimeInfo() {
        // A new object from two fixed strings on every call.
        return new PlatformRuntimeInfo("MySQL", "mysql");
    }

    @Override
    public MySqlQuabevelScriptSqlGeneratorProvider getSqlGeneratorProvider() {
        // A fresh provider per call. getEntityCreator also calls this, so each creator gets its
        // own provider.
        return new MySqlQuabevelScriptSqlGeneratorProvider();
    }

    @Override
    public TableColumnsProvider getTableColumnsProvider(DataProvider dataProvider, SqlQuoterContainer quoterContainer) {
        // Adapts DataProvider to the rows-provider shape MySqlTableColumnsProvider takes. Each
        // query runs with null as the second argument, the columnTypes parameter is ignored, and
        // each result row is reduced to its values list. The quoter comes from the container.
        return new MySqlTableColumnsProvider(
                (query, columnTypes) -> dataProvider.getSingleResultRows(query, null).stream()
                        .map(ProviderResultSet.ProviderResultRow::getValues)
                        .toList(),
                quoterContainer.getPlatformSqlQuoter()
        );
    }

    @Override
    public TableColumnsProvider getTableColumnsProvider(DataProvider dataProvider,
                                                        SqlQuoterContainer quoterContainer,
                                                        QuerySingleResultRowsProvider<SQLException> scriptSessionRowsProvider) {
        // Uses the supplied script-session rows provider in place of one derived from
        // dataProvider, which this overload does not read.
        return new MySqlTableColumnsProvider(scriptSessionRowsProvider, quoterContainer.getPlatformSqlQuoter());
    }

    @Override
    public EntityCreator getEntityCreator() {
        return new MySqlEntityCreator(getSqlGeneratorProvider());
    }

    @Override
    public QuabevelScriptStagedDataSupport getStagedDataSupport() {
        // Staged data support without a temporary table.
        return QuabevelScriptStagedDataSupport.excludingTempTable();
    }

    @Override
    public PlatformLimits getLimits() {
        // The shared static limits built from MAX_TABLE_NAME_LENGTH.
        return LIMITS;
    }

    @Override
    public DataTypeChecker getDataTypeChecker() {
        // Shared checker constant; no per-call state.
        return MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER;
    }

    @Override
    public BaseDataType getLongStringDataType(int columnCount) {
        // TEXT for any columnCount, which this method does not read.
        return new BaseDataType("TEXT");
    }

    @Override
    public PlatformCapabilities getCapabilities() {
        // Fetched once so that the supported types and date-time terms below come from the same
        // descriptor.
        PlatformTypesDescriptor typesDescriptor = getTypesDescriptor();
        // Argument order must match the PlatformCapabilities constructor. Data insert is enabled
        // for CSV and Excel with four existing-table actions, ABORT as the default, and an empty
        // list in the fifth slot. Tree node actions are flattened from the action manager's map of
        // lists into one list. Four feature flags are set, CSL and scheduling are enabled with
        // true, and bulk load and explain use their defaults.
        return new PlatformCapabilities(
                BulkLoadCapabilities.DEFAULT,
                DataInsertCapabilities.create(
                        true,
                        List.of(FileType.CSV, FileType.EXCEL),
                        List.of(ExistingTableAction.RECREATE, ExistingTableAction.ABORT, ExistingTableAction.APPEND, ExistingTableAction.RENAME),
                        ExistingTableAction.ABORT,
                        List.of(),
                        new MySqlDataInsertView().getDefinition()),
                typesDescriptor.supportedTypes(),
                new PlatformDateTimeFormatDefinition(typesDescriptor.supportedDateTimeTerms(), MySqlDateTimeDescriptor.EXAMPLES),
                viewBuilder.getDbTreeNodeActionManager().getActions().values().stream().flatMap(Collection::stream).toList(),
                EnumSet.of(
                        PlatformFeatures.RUN_BATCHES,
                        PlatformFeatures.EXPLAIN_PLAN,
                        PlatformFeatures.RUN_AS_IS,
                        PlatformFeatures.SAVE_TO_TABLE
                ),
                new CslCapabilities(true),
                ExplainCapabilities.DEFAULT,
                new SchedulingCapabilities(true)
        );
    }

    @Override
    public PlatformEventHandler getEventHandler() {
        // Returns the injected @MySqlScope handler, the same object for every call.
        return eventHandler;
    }
}
