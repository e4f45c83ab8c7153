/*
 * Describes the Netezza platform to the host application. The constructor gives the base class the
 * shape of the object tree, the connection editor view, the SQL dialect, the keyword provider and
 * the injected services. The overrides then return fixed answers about naming, security and
 * runtime, and createPlatformInstance builds a new NetezzaPlatformInstance for each connection and
 * user.
 */
package platforms.netezza;

import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.pro.common.appinfo.api.ApplicationInfoService;
import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.command.handler.AbstractCommandHandler;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.view.editor.BaseConnectionEditorView;
import com.quabevel.pro.platform.commonapi.dbtree.icons.IconSet;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.IdInfoTreeBuilder;
import com.quabevel.pro.platform.core.ShellPlatformInfo;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Optional;

import platforms.netezza.jdbc.NetezzaJdbcConnectionInfo;
import platforms.netezza.sql.NetezzaSqlQuoter;

/**
 * The Netezza object levels: a database holds schemas. SYSTEM is the database every server has. The plug-in
 * builds connection strings; it has no data provider, metadata reader or tree.
 */
public class NetezzaPlatformInfo extends ShellPlatformInfo {
    public static final RootEntityCategory ROOT_ENTITY_CATEGORY = RootEntityCategory.DATABASE;
    /**
     * Overrides the level below the root to be schemas, labelled "schema"; getNextToRootOverride
     * returns this value.
     */
    public static final RootEntityCategory NEXT_TO_ROOT_ENTITY_CATEGORY =
            new RootEntityCategory(EntityCategory.SCHEMAS, "schema");
    public static final DbObjectName DEFAULT_DATABASE_ENTITY_NAME = new DbObjectName("SYSTEM");

    /**
     * Guice calls this constructor with the injected services; because NetezzaPluginModule binds
     * the class as a singleton, one instance per injector serves every connection.
     */
    @Inject
    public NetezzaPlatformInfo(ConnectionService connectionService, UserClientService userService,
                               ApplicationInfoService appInfoService, SqlParserProvider sqlParserProvider) {
        // The builder calls nest like brackets: servers hold databases, databases hold schemas,
        // and the tables and views in a schema each hold their columns. The finishParent calls
        // close the levels innermost first.
        super(ROOT_ENTITY_CATEGORY, new IdInfoTreeBuilder<EntityCategory, String>()
                        .startParent(EntityCategory.SERVERS)
                        .startParent(EntityCategory.DATABASES)
                        .startParent(EntityCategory.SCHEMAS)
                        .addParentWithChildren(EntityCategory.TABLES, EntityCategory.TABLE_COLUMNS)
                        .addParentWithChildren(EntityCategory.VIEWS, EntityCategory.TABLE_COLUMNS)
                        .finishParent(EntityCategory.SCHEMAS)
                        .finishParent(EntityCategory.DATABASES)
                        .finishParent(EntityCategory.SERVERS)
                        .build(),
                new BaseConnectionEditorView(
                        new IconSet("/assets/platforms/netezza/netezza.svg", "/assets/platforms/netezza/netezza_error.svg"),
                        NetezzaPlatform.NETEZZA.getName(), "platforms/netezza/connection_editor_definition.json"),
                PlatformDb.NETEZZA, NetezzaSqlQuoter.SQL_KEYWORD_PROVIDER, connectionService, userService,
                appInfoService, sqlParserProvider);
    }

    @Override
    public Platform getPlatform() {
        return NetezzaPlatform.NETEZZA;
    }

    @Override
    public Optional<RootEntityCategory> getNextToRootOverride() {
        return Optional.of(NEXT_TO_ROOT_ENTITY_CATEGORY);
    }

    @Override
    public String getDefaultRootEntityName() {
        return DEFAULT_DATABASE_ENTITY_NAME.getName();
    }

    @Override
    public SecurityParameters getSecurityParameters() {
        // NetezzaJdbcConnectionInfo decides which connection parameters count as sensitive.
        return NetezzaJdbcConnectionInfo.getSensitiveParameters();
    }

    @Override
    public NetezzaPlatformInstance createPlatformInstance(String connectionId, String userId,
                                                          ConnectionParameters connectionParameters) {
        // The command handler is an empty anonymous subclass, so only AbstractCommandHandler's
        // defaults apply. ConnectionContext takes userId before connectionId, the reverse of this
        // method's parameter order.
        return new NetezzaPlatformInstance(this, connectionParameters, new AbstractCommandHandler() { },
                connectionService, new ConnectionContext(userId, connectionId));
    }

    @Override
    public PlatformRuntimeInfo getRuntimeInfo() {
        return new PlatformRuntimeInfo("Netezza", "netezza");
    }
}
