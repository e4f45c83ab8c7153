/*
 * Supplies a fixed PlatformInfo in which most answers are constants or empty values, and the
 * constructor derives the rest once. The constructor stores the category tree and precomputes its
 * paths by dot level. It also wires a BasePlatformEventHandler to the connection service and
 * builds one SQL processor that every caller shares. Instance creation goes through the
 * three-argument createPlatformInstance, which the two-argument override calls with the current
 * user's id.
 */
package com.quabevel.pro.platform.core;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.lexer.core.SimpleStatementSplitter;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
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
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dataimport.bulkload.BulkLoadCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.DataInsertCapabilities;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypesDescriptor;
import com.quabevel.pro.platform.commonapi.dbtree.util.CategoryTreeUtil;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.event.BasePlatformEventHandler;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlPlatformSqlProcessor;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.user.api.UserClientService;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The platform of a plug-in shell: it builds connection strings and parses its dialect with the generic SQL
 * processor, and has no data provider, metadata reader or tree. A subclass names the platform and its instance.
 */
public abstract class ShellPlatformInfo implements PlatformInfo {
    /**
     * Protected so subclasses can use it. The event handler built in the constructor shares this
     * same service.
     */
    protected final ConnectionService connectionService;
    private final RootEntityCategory rootEntityCategory;
    private final TreeView<EntityCategory, String> categoryTree;
    /**
     * Derived from categoryTree once in the constructor, so it always matches that tree and is not
     * recomputed on each call.
     */
    private final Map<Integer, List<FqnPath>> pathsByDotLevel;
    private final ConnectionEditorView connectionEditorView;
    private final UserClientService userService;
    private final SqlProcessor sqlProcessor;
    private final PlatformEventHandler eventHandler;

    /**
     * The suppression silences the static-analysis warning about the number of constructor
     * parameters. The collaborators are all needed here because the processor and event handler
     * are assembled in the constructor.
     */
    @SuppressWarnings("java:S107")
    protected ShellPlatformInfo(RootEntityCategory rootEntityCategory, TreeView<EntityCategory, String> categoryTree,
                                ConnectionEditorView connectionEditorView, PlatformDb platformDb,
                                SqlKeywordProvider keywordProvider, ConnectionService connectionService,
                                UserClientService userService, ApplicationInfoService appInfoService,
                                SqlParserProvider sqlParserProvider) {
        this.rootEntityCategory = rootEntityCategory;
        this.categoryTree = categoryTree;
        this.pathsByDotLevel = CategoryTreeUtil.getPathsByDotLevel(categoryTree);
        this.connectionEditorView = connectionEditorView;
        this.connectionService = connectionService;
        this.userService = userService;
        // Built after connectionService is assigned, so it gets the same service. It is the only
        // event handler this class ever returns.
        this.eventHandler = new BasePlatformEventHandler(connectionService);
        // The shells' error messages carry no position the processor could read.
        this.sqlProcessor = new GSqlPlatformSqlProcessor(platformDb, keywordProvider,
                new SimpleStatementSplitter(), appInfoService.getInfo(), (message, query, shift) -> Optional.empty(),
                sqlParserProvider, PlatformTokenizerOptions.bothEscaping(
                        PlatformTokenizerOptions.GENERIC_IDENTIFIER_QUOTES, PlatformTokenizerOptions.GENERIC_LITERAL_QUOTES)) {
        };
    }

    @Override
    public RootEntityCategory getRootEntityCategory() {
        return rootEntityCategory;
    }

    /**
     * No level next to the root can be overridden, so getNextToRootOverrideDefaultName is empty as
     * well.
     */
    @Override
    public Optional<RootEntityCategory> getNextToRootOverride() {
        return Optional.empty();
    }

    @Override
    public TreeView<EntityCategory, String> getCategoryTree() {
        return categoryTree;
    }

    @Override
    public Map<Integer, List<FqnPath>> getPathsByDotLevel() {
        return pathsByDotLevel;
    }

    /**
     * Always the empty string, for every subclass.
     */
    @Override
    public String getDefaultRootEntityName() {
        return "";
    }

    @Override
    public Optional<String> getNextToRootOverrideDefaultName() {
        return Optional.empty();
    }

    /**
     * An empty, immutable set, so no override is required.
     */
    @Override
    public Collection<String> getRequiredOverrides() {
        return Set.of();
    }

    /**
     * No override is cleared for any command. Both arguments are ignored.
     */
    @Override
    public Collection<String> getOverridesToClearForCommand(String commandKey, CommandConnect connect) {
        return Set.of();
    }

    /**
     * Fixed to user and password for every subclass.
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
     * Asks for the current user's id on every call, so each instance is tied to whoever is current
     * when it is created.
     */
    @Override
    public CommonPlatformInstance createPlatformInstance(String connectionId, ConnectionParameters connectionParameters) {
        return createPlatformInstance(connectionId, userService.existingCurrentUserId(), connectionParameters);
    }

    /**
     * The single processor built in the constructor, shared by all callers.
     */
    @Override
    public SqlProcessor getSqlProcessor() {
        return sqlProcessor;
    }

    /**
     * An empty descriptor, so no type information is offered.
     */
    @Override
    public PlatformTypesDescriptor getTypesDescriptor() {
        return PlatformTypesDescriptor.empty();
    }

    /**
     * Builds a new object on every call with every optional capability off: no date-time formats,
     * no features, and CSL and scheduling disabled. Bulk load, data insert and explain use their
     * default settings.
     */
    @Override
    public PlatformCapabilities getCapabilities() {
        return new PlatformCapabilities(BulkLoadCapabilities.DEFAULT, DataInsertCapabilities.DEFAULT, List.of(),
                new PlatformDateTimeFormatDefinition(List.of(), List.of()), List.of(),
                EnumSet.noneOf(PlatformFeatures.class),
                new CslCapabilities(false), ExplainCapabilities.DEFAULT, new SchedulingCapabilities(false));
    }

    /**
     * The same handler instance is returned on every call.
     */
    @Override
    public PlatformEventHandler getEventHandler() {
        return eventHandler;
    }
}
