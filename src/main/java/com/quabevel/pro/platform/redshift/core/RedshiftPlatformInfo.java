/*
 * Describes the Redshift platform: its identity, its fixed category tree, its connection settings,
 * its capabilities and a factory for per-connection platform instances. The tree and the values
 * derived from it are static and built once, when the class loads. Injected collaborators are
 * stored in fields and either returned by getters or handed unchanged to every
 * RedshiftPlatformInstance this class creates. All instances therefore share those collaborators,
 * while each instance gets its own connection context and command handler. Capabilities are
 * assembled anew on every call from the types descriptor and the view builder's registered
 * actions.
 */
package com.quabevel.pro.platform.redshift.core;

import com.quabevel.pro.platform.api.background.PlatformBackgroundTaskService;
import com.quabevel.pro.platform.api.dbtree.cache.ConnectionContextCacheRepository;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformDateTimeFormatDefinition;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformFeatures;
import com.quabevel.pro.platform.commonapi.capabilities.csl.CslCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.explain.ExplainCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.scheduling.SchedulingCapabilities;
import com.quabevel.pro.platform.commonapi.command.handler.AbstractCommandHandler;
import com.quabevel.pro.platform.commonapi.connection.CommandConnect;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dataimport.bulkload.BulkLoadCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.DataInsertCapabilities;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypesDescriptor;
import com.quabevel.pro.platform.commonapi.dbtree.util.CategoryTreeUtil;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.event.internal.PlatformEventSink;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.tree.IdInfoTreeBuilder;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.redshift.core.dbtree.RedshiftViewBuilder;
import com.quabevel.pro.platform.redshift.di.RedshiftScope;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The Redshift object levels: a database holds schemas, a schema holds tables and views.
 */
public class RedshiftPlatformInfo implements PlatformInfo {
    /**
     * Databases are the root entity. The schema level beneath them is overridden through
     * NEXT_TO_ROOT_ENTITY_CATEGORY, which getNextToRootOverride always returns.
     */
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;
    public static final RootEntityCategory NEXT_TO_ROOT_ENTITY_CATEGORY =
            new RootEntityCategory(EntityCategory.SCHEMAS, "schema");

    /**
     * The server is the root as in the other platforms, so paths of names start at the databases.
     */
    public static final TreeView<EntityCategory, String> CATEGORY_TREE = new IdInfoTreeBuilder<EntityCategory, String>()
            .startParent(EntityCategory.SERVERS)
            .startParent(EntityCategory.DATABASES)
            .startParent(EntityCategory.SCHEMAS)
            .addParentWithChildren(EntityCategory.TABLES, EntityCategory.TABLE_COLUMNS)
            .addParentWithChildren(EntityCategory.VIEWS, EntityCategory.TABLE_COLUMNS)
            .addParentWithChildren(EntityCategory.SYSTEM_TABLES, EntityCategory.TABLE_COLUMNS)
            .addParentWithChildren(EntityCategory.SYSTEM_VIEWS, EntityCategory.TABLE_COLUMNS)
            .finishParent(EntityCategory.SCHEMAS)
            .finishParent(EntityCategory.DATABASES)
            .finishParent(EntityCategory.SERVERS)
            .build();
    /**
     * Static fields initialize in textual order, so these two must stay below CATEGORY_TREE;
     * placed above it, they would receive null. Both are computed once, and the same instances are
     * returned on every call.
     */
    public static final Set<EntityCategory> SUPPORTED_CATEGORIES = CategoryTreeUtil.getSupportedCategories(CATEGORY_TREE);
    private static final Map<Integer, List<FqnPath>> PATHS_BY_DOT_LEVEL = CategoryTreeUtil.getPathsByDotLevel(CATEGORY_TREE);

    /**
     * All ten collaborators are set once in the constructor and never reassigned. userService is
     * used only to look up the current user id.
     */
    private final ConnectionService connectionService;
    private final UserClientService userService;
    private final ConnectionEditorView connectionEditorView;
    private final PlatformEventHandler eventHandler;
    private final SqlProcessor sqlProcessor;
    private final RedshiftViewBuilder viewBuilder;
    private final ConnectionContextCacheRepository connectionContextCacheRepository;
    private final PreferenceService preferenceService;
    private final PlatformEventSink events;
    private final PlatformBackgroundTaskService platformBackgroundTaskService;

    @Inject
    public RedshiftPlatformInfo(@RedshiftScope ConnectionService connectionService, UserClientService userService,
                                @RedshiftScope ConnectionEditorView connectionEditorView,
                                @RedshiftScope PlatformEventHandler eventHandler,
                                @RedshiftScope SqlProcessor sqlProcessor, RedshiftViewBuilder viewBuilder,
                                ConnectionContextCacheRepository connectionContextCacheRepository,
                                PreferenceService preferenceService, PlatformEventSink events,
                                PlatformBackgroundTaskService platformBackgroundTaskService) {
        this.connectionService = connectionService;
        this.userService = userService;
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
        return RedshiftPlatform.REDSHIFT;
    }

    @Override
    public RootEntityCategory getRootEntityCategory() {
        return ROOT_ENTITY_CATEGORY;
    }

    /**
     * This override is always present, while getNextToRootOverrideDefaultName returns empty, so
     * the schema level is overridden without a default name.
     */
    @Override
    public Optional<RootEntityCategory> getNextToRootOverride() {
        return Optional.of(NEXT_TO_ROOT_ENTITY_CATEGORY);
    }

    @Override
    public TreeView<EntityCategory, String> getCategoryTree() {
        return CATEGORY_TREE;
    }

    @Override
    public Map<Integer, List<FqnPath>> getPathsByDotLevel() {
        return PATHS_BY_DOT_LEVEL;
    }

    @Override
    public String getDefaultRootEntityName() {
        return "";
    }

    @Override
    public Optional<String> getNextToRootOverrideDefaultName() {
        return Optional.empty();
    }

    /**
     * No overrides are required.
     */
    @Override
    public Collection<String> getRequiredOverrides() {
        return Set.of();
    }

    /**
     * Returns the same empty set whatever command key or connect value is passed.
     */
    @Override
    public Collection<String> getOverridesToClearForCommand(String commandKey, CommandConnect connect) {
        return Set.of();
    }

    /**
     * The security parameters are fixed to USER_AND_PASSWORD for every connection.
     */
    @Override
    public SecurityParameters getSecurityParameters() {
        return SecurityParameters.USER_AND_PASSWORD;
    }

    @Override
    public ConnectionEditorView getConnectionEditorView() {
        return connectionEditorView;
    }

    /**
     * Resolves the current user's id through the user service, then delegates to the
     * three-argument overload, so both entry points build instances the same way.
     */
    @Override
    public RedshiftPlatformInstance createPlatformInstance(String connectionId,
                                                           ConnectionParameters connectionParameters) {
        return createPlatformInstance(connectionId, userService.existingCurrentUserId(), connectionParameters);
    }

    /**
     * The plug-in has no drop-down commands, so every command key is answered as not recognized.
     */
    @Override
    public RedshiftPlatformInstance createPlatformInstance(String connectionId, String userId,
                                                           ConnectionParameters connectionParameters) {
        // Each call builds a fresh anonymous AbstractCommandHandler and a new ConnectionContext
        // from the user and connection ids. The connection service, view builder, cache
        // repository, preference service, event sink and background task service are shared by all
        // instances.
        return new RedshiftPlatformInstance(this, connectionParameters, new AbstractCommandHandler() { },
                connectionService, new ConnectionContext(userId, connectionId), viewBuilder,
                connectionContextCacheRepository, preferenceService, events, platformBackgroundTaskService);
    }

    @Override
    public SqlProcessor getSqlProcessor() {
        return sqlProcessor;
    }

    /**
     * getCapabilities reads this descriptor, so the supported types and date-time terms it reports
     * are whatever PlatformTypesDescriptor.empty() provides.
     */
    @Override
    public PlatformTypesDescriptor getTypesDescriptor() {
        return PlatformTypesDescriptor.empty();
    }

    @Override
    public PlatformRuntimeInfo getRuntimeInfo() {
        return new PlatformRuntimeInfo("Redshift", "redshift");
    }

    /**
     * Built fresh on each call, so a change to the view builder's registered actions shows up the
     * next time it is called. The actions map's values are collections, flattened into one list in
     * the map's iteration order. The constructor arguments are positional and must keep their
     * order. Only RUN_BATCHES and RUN_AS_IS are enabled, and the CSL and scheduling capabilities
     * are constructed with true.
     */
    @Override
    public PlatformCapabilities getCapabilities() {
        // The descriptor is fetched once and used for both the type list and the date-time terms,
        // so the two come from the same object.
        var typesDescriptor = getTypesDescriptor();
        return new PlatformCapabilities(
                BulkLoadCapabilities.DEFAULT,
                DataInsertCapabilities.DEFAULT,
                typesDescriptor.supportedTypes(),
                new PlatformDateTimeFormatDefinition(typesDescriptor.supportedDateTimeTerms(), List.of()),
                viewBuilder.getDbTreeNodeActionManager().getActions().values().stream()
                        .flatMap(Collection::stream).toList(),
                EnumSet.of(PlatformFeatures.RUN_BATCHES, PlatformFeatures.RUN_AS_IS),
                new CslCapabilities(true),
                ExplainCapabilities.DEFAULT,
                new SchedulingCapabilities(true));
    }

    @Override
    public PlatformEventHandler getEventHandler() {
        return eventHandler;
    }
}
