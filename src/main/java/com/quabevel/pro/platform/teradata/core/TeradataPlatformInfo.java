/*
 * Describes the Teradata platform to the shell platform base. It sets DATABASE as the root
 * category, an id tree of servers, databases, tables and views with columns under both, and a
 * connection editor with icons and a JSON definition. It also sets the TERADATA database kind and
 * the keyword provider. createPlatformInstance builds one TeradataPlatformInstance per connection
 * and user with a command handler that overrides nothing.
 */
package com.quabevel.pro.platform.teradata.core;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.command.handler.AbstractCommandHandler;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.view.editor.BaseConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.IdInfoTreeBuilder;
import com.quabevel.pro.platform.core.ShellPlatformInfo;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.platform.teradata.core.identifier.TeradataSqlQuoter;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

/**
 * The Teradata object levels: a database (or user) holds tables and views directly. The plug-in builds
 * connection strings and runs data inserts up to their connection; it has no data provider, metadata reader
 * or tree.
 */
public class TeradataPlatformInfo extends ShellPlatformInfo {
    /**
     * Databases sit directly under servers, with no schema level between them and tables or views.
     */
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;

    @Inject
    public TeradataPlatformInfo(ConnectionService connectionService, UserClientService userService,
                                ApplicationInfoService appInfoService, SqlParserProvider sqlParserProvider) {
        // Each startParent is closed by a matching finishParent in reverse order: DATABASES is
        // closed before SERVERS. Tables and views both get TABLE_COLUMNS as children.
        super(ROOT_ENTITY_CATEGORY, new IdInfoTreeBuilder<EntityCategory, String>()
                        .startParent(EntityCategory.SERVERS)
                        .startParent(EntityCategory.DATABASES)
                        .addParentWithChildren(EntityCategory.TABLES, EntityCategory.TABLE_COLUMNS)
                        .addParentWithChildren(EntityCategory.VIEWS, EntityCategory.TABLE_COLUMNS)
                        .finishParent(EntityCategory.DATABASES)
                        .finishParent(EntityCategory.SERVERS)
                        .build(),
                new BaseConnectionEditorView(new IconSet("/assets/com/quabevel/pro/platform/teradata/teradata.svg",
                        "/assets/com/quabevel/pro/platform/teradata/teradata_error.svg"),
                        TeradataPlatform.TERADATA.getName(),
                        "com/quabevel/pro/platform/teradata/connection_editor_definition.json"),
                PlatformDb.TERADATA, TeradataSqlQuoter.SQL_KEYWORD_PROVIDER, connectionService, userService,
                appInfoService, sqlParserProvider);
    }

    @Override
    public Platform getPlatform() {
        return TeradataPlatform.TERADATA;
    }

    @Override
    public TeradataPlatformInstance createPlatformInstance(String connectionId, String userId,
                                                           ConnectionParameters connectionParameters) {
        // ConnectionContext takes userId first, which is the reverse of this method's parameter
        // order. The anonymous AbstractCommandHandler adds nothing to the base.
        return new TeradataPlatformInstance(this, connectionParameters, new AbstractCommandHandler() { },
                connectionService, new ConnectionContext(userId, connectionId));
    }

    @Override
    public PlatformRuntimeInfo getRuntimeInfo() {
        // A display name and a lower-case id for the runtime.
        return new PlatformRuntimeInfo("Teradata", "teradata");
    }
}
