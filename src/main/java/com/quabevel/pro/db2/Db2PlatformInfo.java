/*
 * Describes the Db2 platform to the shell: its object tree levels, its connection editor with
 * icons and form definition, its keyword provider and its runtime names. The injected services go
 * straight to ShellPlatformInfo. Each connection gets a new Db2PlatformInstance built from this
 * info, the connection's parameters and a context of the user and connection ids.
 */
package com.quabevel.pro.db2;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.db2.sql.Db2SqlQuoter;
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
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

/**
 * The Db2 object levels: a connection goes to one database, whose schemas are the root of its objects. The
 * plug-in builds connection strings; it has no data provider, metadata reader or tree.
 */
public class Db2PlatformInfo extends ShellPlatformInfo {
    /**
     * Schemas are the root category, matching the SCHEMAS level that the tree builder opens inside
     * SERVERS.
     */
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = new RootEntityCategory(EntityCategory.SCHEMAS, "schema");

    @Inject
    public Db2PlatformInfo(ConnectionService connectionService, UserClientService userService,
                           ApplicationInfoService appInfoService, SqlParserProvider sqlParserProvider) {
        // The levels nest servers, then schemas, then tables and views, each with columns below
        // it. Every startParent is closed by a finishParent in reverse order before build, so
        // moving or dropping one of them breaks the nesting.
        super(ROOT_ENTITY_CATEGORY, new IdInfoTreeBuilder<EntityCategory, String>()
                        .startParent(EntityCategory.SERVERS)
                        .startParent(EntityCategory.SCHEMAS)
                        .addParentWithChildren(EntityCategory.TABLES, EntityCategory.TABLE_COLUMNS)
                        .addParentWithChildren(EntityCategory.VIEWS, EntityCategory.TABLE_COLUMNS)
                        .finishParent(EntityCategory.SCHEMAS)
                        .finishParent(EntityCategory.SERVERS)
                        .build(),
                new BaseConnectionEditorView(
                        new IconSet("/assets/com/quabevel/pro/db2/db2.svg", "/assets/com/quabevel/pro/db2/db2_error.svg"),
                        Db2Platform.DB2.getName(), "com/quabevel/pro/db2/connection_editor_definition.json"),
                PlatformDb.DB2, Db2SqlQuoter.SQL_KEYWORD_PROVIDER, connectionService, userService, appInfoService,
                sqlParserProvider);
    }

    @Override
    public Platform getPlatform() {
        // Returns the shared constant, so every caller sees the same platform object.
        return Db2Platform.DB2;
    }

    @Override
    public Db2PlatformInstance createPlatformInstance(String connectionId, String userId,
                                                      ConnectionParameters connectionParameters) {
        // The command handler is an empty anonymous subclass and adds no commands of its own. The
        // connection service passed on is the one kept by the superclass.
        return new Db2PlatformInstance(this, connectionParameters, new AbstractCommandHandler() { },
                connectionService, new ConnectionContext(userId, connectionId));
    }

    @Override
    public PlatformRuntimeInfo getRuntimeInfo() {
        return new PlatformRuntimeInfo("Db2", "db2");
    }
}
