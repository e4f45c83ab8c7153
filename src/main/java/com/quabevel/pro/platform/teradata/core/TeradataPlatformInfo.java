package com.quabevel.pro.platform.teradata.core;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.lexer.core.PlatformTokenizerOptions;
import com.quabevel.lexer.core.SimpleStatementSplitter;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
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
import com.quabevel.pro.platform.commonapi.connection.view.editor.BaseConnectionEditorView;
import com.quabevel.pro.platform.commonapi.connection.view.editor.ConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dataimport.bulkload.BulkLoadCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.DataInsertCapabilities;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypesDescriptor;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.commonapi.dbtree.util.CategoryTreeUtil;
import com.quabevel.pro.platform.commonapi.dbtree.util.FqnPath;
import com.quabevel.pro.platform.commonapi.event.BasePlatformEventHandler;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.platform.commonapi.tree.IdInfoTreeBuilder;
import com.quabevel.pro.platform.commonapi.tree.TreeView;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlPlatformSqlProcessor;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataSqlQuoter;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The Teradata object levels: a database (or user) holds tables and views directly. The plug-in builds
 * connection strings and runs data inserts up to their connection; it has no data provider, metadata reader
 * or tree.
 */
public class TeradataPlatformInfo implements PlatformInfo {
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;

    private static final TreeView<EntityCategory, String> CATEGORY_TREE = new IdInfoTreeBuilder<EntityCategory, String>()
            .startParent(EntityCategory.SERVERS)
            .startParent(EntityCategory.DATABASES)
            .addParentWithChildren(EntityCategory.TABLES, EntityCategory.TABLE_COLUMNS)
            .addParentWithChildren(EntityCategory.VIEWS, EntityCategory.TABLE_COLUMNS)
            .finishParent(EntityCategory.DATABASES)
            .finishParent(EntityCategory.SERVERS)
            .build();
    private static final Map<Integer, List<FqnPath>> PATHS_BY_DOT_LEVEL = CategoryTreeUtil.getPathsByDotLevel(CATEGORY_TREE);

    private final ConnectionService connectionService;
    private final UserClientService userService;
    private final SqlProcessor sqlProcessor;
    private final ConnectionEditorView connectionEditorView = new BaseConnectionEditorView(
            new IconSet("/assets/com/quabevel/pro/platform/teradata/teradata.svg",
                    "/assets/com/quabevel/pro/platform/teradata/teradata_error.svg"),
            TeradataPlatform.TERADATA.getName(), "com/quabevel/pro/platform/teradata/connection_editor_definition.json");
    private final PlatformEventHandler eventHandler;

    @Inject
    public TeradataPlatformInfo(ConnectionService connectionService, UserClientService userService,
                                ApplicationInfoService appInfoService, SqlParserProvider sqlParserProvider) {
        this.connectionService = connectionService;
        this.userService = userService;
        this.eventHandler = new BasePlatformEventHandler(connectionService);
        this.sqlProcessor = new GSqlPlatformSqlProcessor(PlatformDb.TERADATA, TeradataSqlQuoter.SQL_KEYWORD_PROVIDER,
                new SimpleStatementSplitter(), appInfoService.getInfo(), (message, query, shift) -> Optional.empty(),
                sqlParserProvider, PlatformTokenizerOptions.bothEscaping(
                        PlatformTokenizerOptions.GENERIC_IDENTIFIER_QUOTES, PlatformTokenizerOptions.GENERIC_LITERAL_QUOTES)) {
        };
    }

    @Override
    public Platform getPlatform() {
        return TeradataPlatform.TERADATA;
    }

    @Override
    public RootEntityCategory getRootEntityCategory() {
        return ROOT_ENTITY_CATEGORY;
    }

    @Override
    public Optional<RootEntityCategory> getNextToRootOverride() {
        return Optional.empty();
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

    @Override
    public Collection<String> getRequiredOverrides() {
        return Set.of();
    }

    @Override
    public Collection<String> getOverridesToClearForCommand(String commandKey, CommandConnect connect) {
        return Set.of();
    }

    @Override
    public SecurityParameters getSecurityParameters() {
        return SecurityParameters.USER_AND_PASSWORD;
    }

    @Override
    public ConnectionEditorView getConnectionEditorView() {
        return connectionEditorView;
    }

    @Override
    public TeradataPlatformInstance createPlatformInstance(String connectionId, ConnectionParameters connectionParameters) {
        return createPlatformInstance(connectionId, userService.existingCurrentUserId(), connectionParameters);
    }

    @Override
    public TeradataPlatformInstance createPlatformInstance(String connectionId, String userId,
                                                           ConnectionParameters connectionParameters) {
        return new TeradataPlatformInstance(this, connectionParameters, new AbstractCommandHandler() { },
                connectionService, new ConnectionContext(userId, connectionId));
    }

    @Override
    public SqlProcessor getSqlProcessor() {
        return sqlProcessor;
    }

    @Override
    public PlatformTypesDescriptor getTypesDescriptor() {
        return PlatformTypesDescriptor.empty();
    }

    @Override
    public PlatformRuntimeInfo getRuntimeInfo() {
        return new PlatformRuntimeInfo("Teradata", "teradata");
    }

    @Override
    public PlatformCapabilities getCapabilities() {
        return new PlatformCapabilities(BulkLoadCapabilities.DEFAULT, DataInsertCapabilities.DEFAULT, List.of(),
                new PlatformDateTimeFormatDefinition(List.of(), List.of()), List.of(),
                EnumSet.noneOf(PlatformFeatures.class),
                new CslCapabilities(false), ExplainCapabilities.DEFAULT, new SchedulingCapabilities(false));
    }

    @Override
    public PlatformEventHandler getEventHandler() {
        return eventHandler;
    }
}
