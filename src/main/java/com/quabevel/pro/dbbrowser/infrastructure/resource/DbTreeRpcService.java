/*
 * Exposes DbTreeApplicationService over JSON-RPC, passing each call's parameters straight to the
 * service and fixing the tree type to BROWSER where the service takes one. The class keeps no
 * state beyond the injected service. The constructor's mapping decides how domain, SQL and
 * validation failures reach the client. Every method names a stored connection by id except
 * execute_command, which works on the connection form as the client sends it, so a connection need
 * not be saved before its drop-down commands run.
 */
package com.quabevel.pro.dbbrowser.infrastructure.resource;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.DbTreeApplicationService;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeNodeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.DbTreeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.GeneratedScriptRepresentation;
import com.quabevel.pro.platform.commonapi.dbtree.DbTreeType;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;
import com.pivovarit.function.exception.WrappedException;

import jakarta.inject.Inject;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The database tree of a stored connection over JSON-RPC: browsing, navigation by name, drop-down commands of
 * the connection form, scripts for tree nodes and background indexing. Node ids are those of the last browser
 * tree of the connection.
 */
@JsonRpcService
public class DbTreeRpcService extends AbstractJsonRpcService {

    private final DbTreeApplicationService dbTreeService;

    /**
     * Only a permission refusal becomes a forbidden error; every other mapped failure becomes a
     * validation error carrying just the message text. For WrappedException the text is taken from
     * the cause rather than from the wrapper.
     */
    @Inject
    public DbTreeRpcService(final DbTreeApplicationService dbTreeService) {
        // What the database or the plug-in refuses, and a connection or platform not found, come back with the reason;
        // a connection the driver refuses comes wrapped by the command's provider lookup.
        super(new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(QuabevelRuntimeException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalArgumentException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(SQLException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(WrappedException.class, t -> new ValidationRpcException(t.getCause().getMessage()))
                .build());
        this.dbTreeService = dbTreeService;
    }

    @JsonRpcMethod("get_db_tree")
    public DbTreeRepresentation getDbTree(@JsonRpcParam("connection_id") final String connectionId,
                                          @JsonRpcParam("session_id") @JsonRpcOptional @Nullable final String sessionId) {
        // A missing session_id reaches the service as null.
        return dbTreeService.getDbTree(connectionId, DbTreeType.BROWSER, sessionId);
    }

    @JsonRpcMethod("refresh_node")
    @Nullable
    public DbTreeNodeRepresentation refreshNode(@JsonRpcParam("connection_id") final String connectionId,
                                                @JsonRpcParam("node_id") final long nodeId,
                                                @JsonRpcParam("lazy_refresh") @JsonRpcOptional final boolean lazyRefresh) {
        // The node id must come from the last browser tree of this connection; a null result is
        // passed back to the client unchanged.
        return dbTreeService.refreshCatalog(connectionId, DbTreeType.BROWSER, nodeId, lazyRefresh);
    }

    /** names: the object's names outermost first, such as a database and a table. */
    @JsonRpcMethod("navigate_to_object")
    public DbTreeRepresentation navigateToObject(@JsonRpcParam("connection_id") final String connectionId,
                                                 @JsonRpcParam("names") final List<String> names) {
        // The names list, for example a database then a table, goes through unchanged, and the
        // service returns a whole tree rather than a single node.
        return dbTreeService.navigateToObject(connectionId, names);
    }

    @JsonRpcMethod("execute_command")
    public Object executeCommand(@JsonRpcParam("connection_form") final DatabaseConnectionInfoRepresentation connectionForm,
                                 @JsonRpcParam("command_key") final String commandKey) {
        // The result is typed Object because the value depends on which command the key selects.
        return dbTreeService.executeCommand(connectionForm, commandKey);
    }

    @JsonRpcMethod("generate_scripts")
    public List<GeneratedScriptRepresentation> generateScripts(@JsonRpcParam("connection_id") final String connectionId,
                                                               @JsonRpcParam("node_ids") final List<Long> nodeIds,
                                                               @JsonRpcParam("command") final String command) {
        // One command is applied to all the listed nodes, whose ids come from the same browser
        // tree that get_db_tree returns.
        return dbTreeService.generateScripts(connectionId, nodeIds, command);
    }

    @JsonRpcMethod("index_connection")
    public boolean indexConnection(@JsonRpcParam("connection_id") final String connectionId) {
        dbTreeService.indexConnection(connectionId);
        // True only means that the service call returned without throwing, because any failure
        // arrives as a mapped RPC error instead.
        return true;
    }
}
