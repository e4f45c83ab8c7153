/*
 * Three entry points choose the SQL to run: a catalog script found by name and project version, a
 * block the script runtime renders, or SQL text as given. All three meet in run, which resolves
 * the connection by name and creates a platform instance and a fresh LocalExecutionSession for
 * this call alone. The coordinator then builds an executor in script mode, so every statement runs
 * in order. The session's data providers are closed and the tracking event is sent in a finally
 * block, whether the run succeeded, failed or was aborted.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.QueryExecutionService;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.exceptions.QueryExecutionException;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.dbbrowser.core.model.DatabaseConnectionModel;
import com.quabevel.pro.dbbrowser.core.service.aginityscript.DefaultQuabevelScriptApplicationService;
import com.quabevel.pro.execution.common.api.model.LocalExecutionSession;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.pro.user.api.UserClientService;
import com.pivovarit.function.ThrowingBiConsumer;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Runs SQL without an editor session, for callers such as the MCP tools. The callers pass the connection's
 * name where the interface says authenticationHeader, the name of the tracking event as requestId, and the
 * project version as the script's schemaName; this implementation reads them that way. Each call runs on a
 * connection of its own that is closed afterwards.
 */
public class QueryExecutionServiceImpl implements QueryExecutionService {
    /**
     * Finds the stored connection by the name the caller passes.
     */
    private final DatabaseConnectionClientService connectionClientService;
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PlatformRegistry platformRegistry;
    private final ConnectionParametersMapper connectionParametersMapper;
    private final QueryExecutionCoordinator queryExecutionCoordinator;
    private final CatalogFqnApplicationService catalogFqnService;
    private final UserClientService userService;
    private final TrackingService trackingService;
    /**
     * Gives ids to in-memory scripts and to each execution.
     */
    private final IdGenerator idGenerator;
    /**
     * Renders blocks for executeBlock; for executeScript its requireTopLevelCode is called on the
     * script before the run.
     */
    private final DefaultQuabevelScriptApplicationService quabevelScript;

    @Inject
    @SuppressWarnings("java:S107")
    public QueryExecutionServiceImpl(final DatabaseConnectionClientService connectionClientService,
                                     final DatabaseConnectionInfoApplicationService connectionInfoService,
                                     final PlatformRegistry platformRegistry,
                                     final ConnectionParametersMapper connectionParametersMapper,
                                     final QueryExecutionCoordinator queryExecutionCoordinator,
                                     final CatalogFqnApplicationService catalogFqnService,
                                     final UserClientService userService,
                                     final TrackingService trackingService,
                                     final IdGenerator idGenerator,
                                     final DefaultQuabevelScriptApplicationService quabevelScript) {
        this.connectionClientService = connectionClientService;
        this.connectionInfoService = connectionInfoService;
        this.platformRegistry = platformRegistry;
        this.connectionParametersMapper = connectionParametersMapper;
        this.queryExecutionCoordinator = queryExecutionCoordinator;
        this.catalogFqnService = catalogFqnService;
        this.userService = userService;
        this.trackingService = trackingService;
        this.idGenerator = idGenerator;
        this.quabevelScript = quabevelScript;
    }

    @Override
    public void executeScript(final String scriptSystemName, @Nullable final String schemaName,
                              @Nullable final Map<String, Object> parameters, final String authenticationHeader,
                              final Map<String, Object> headers, final OutputType outputType,
                              final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                              final RequestTrackingEventParams eventParams, final String requestId,
                              final QueryOrigin.Purpose queryOriginForServer) {
        // The name and project version together select the catalog entity. An unknown one fails
        // with a QueryExecutionException without a position, before any connection is looked up.
        final String script = catalogFqnService
                .getSqlEntityByFqn(CatalogFqnRequest.fqn(scriptSystemName).withProjectVersion(schemaName))
                .map(SqlEntityRepresentation::getContent)
                .orElseThrow(() -> new QueryExecutionException(
                        "'%s' is not a script of the catalog".formatted(scriptSystemName), null, null));
        // Called before run, so whatever it demands of the script is settled before a connection
        // is resolved or anything is opened.
        quabevelScript.requireTopLevelCode(script);
        // The catalog text is wrapped as a script resource. Its parameters take values from the
        // caller's map, else their first written default.
        run(new ScriptResourceRepresentation("catalog", scriptSystemName, script), parameters, authenticationHeader,
                outputType, resultConsumer, eventParams, requestId, queryOriginForServer);
    }

    /**
     * Called with the package path as connectionId, the project version as schema, the block's name as
     * sqlBlock, the block's arguments as parameters and the script parameters as properties.
     */
    @Override
    public void executeBlock(final String connectionId, @Nullable final String schema, final String sqlBlock,
                             final Map<String, Object> parameters, @Nullable final Map<String, Object> properties,
                             final String authenticationHeader, final Map<String, Object> headers,
                             final OutputType outputType,
                             final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                             final RequestTrackingEventParams eventParams, final String requestId,
                             final QueryOrigin.Purpose queryOriginForServer) {
        // The runtime renders the block's SQL; it then runs like any script.
        final String sql = quabevelScript.renderBlock(connectionId, schema, sqlBlock, parameters);
        // The block's arguments were used up by the rendering, so only the script parameters
        // remain to fill parameters left in the rendered SQL. A fresh id names the in-memory
        // script.
        run(ScriptResourceRepresentation.inmemory(idGenerator.generate(), sql), properties, authenticationHeader,
                outputType, resultConsumer, eventParams, requestId, queryOriginForServer);
    }

    @Override
    public void executeSql(final String sqlQuery, @Nullable final Map<String, Object> parameters,
                           final String authenticationHeader, final Map<String, Object> headers,
                           final OutputType outputType,
                           final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                           final RequestTrackingEventParams eventParams, final String requestId,
                           final QueryOrigin.Purpose queryOriginForServer) {
        // The text is split and run like a script, so text holding several statements runs each of
        // them in turn.
        run(ScriptResourceRepresentation.inmemory(idGenerator.generate(), sqlQuery), parameters,
                authenticationHeader, outputType, resultConsumer, eventParams, requestId, queryOriginForServer);
    }

    @SuppressWarnings("java:S107")
    private void run(final ScriptResourceRepresentation script, @Nullable final Map<String, Object> parameters,
                     final String connectionName, final OutputType outputType,
                     final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                     final RequestTrackingEventParams eventParams, final String eventName,
                     final QueryOrigin.Purpose purpose) {
        // The caller's connection name is matched by getByName. No match fails with a
        // QuabevelRuntimeException before anything is created.
        final String connectionId = connectionClientService.getByName(connectionName)
                .map(DatabaseConnectionModel::id)
                .orElseThrow(() -> new QuabevelRuntimeException("Connection '%s' not found".formatted(connectionName)));
        // The stored connection info gives both the platform id and, through the mapper, the
        // parameters the new platform instance connects with.
        final DatabaseConnectionInfoRepresentation connectionInfo = connectionInfoService.getExistingById(connectionId);
        final ConnectionParameters connectionParameters = connectionParametersMapper.map(connectionInfo);
        // Created for this call from the connection id and the mapped parameters.
        final CommonPlatformInstance platformInstance = platformRegistry.getExistingById(connectionInfo.getPlatform())
                .createPlatformInstance(connectionId, connectionParameters);
        // The current user owns the session, the history entries and the tracking event.
        final String userId = userService.existingCurrentUserId();
        // One id serves as the session id, the history execution id and the QueryOrigin's
        // execution id. This ties the database's query log to the history entries of the same run.
        final String executionId = idGenerator.generate();
        final LocalExecutionSession session = new LocalExecutionSession(executionId, connectionId, userId, Map.of());
        // Without parameters, every parameter falls back to its first default or stays as written.
        final Map<String, Object> values = parameters == null ? Map.of() : parameters;
        try {
            // Script mode with RUN makes the coordinator split the whole script and run every
            // statement, with no explain plans. The consumer is wrapped with
            // ThrowingBiConsumer.unchecked because the executor takes a plain BiConsumer. A
            // checked exception from the caller's consumer therefore surfaces unchecked and ends
            // the run.
            queryExecutionCoordinator.getBlockExecutor(
                            new BlockExecutionProperties(script, List.of(), values, values, RunQueryMode.SCRIPT, null,
                                    null, QueryExecutionCall.RUN),
                            session, platformInstance, connectionParameters, executionId,
                            ThrowingBiConsumer.unchecked(resultConsumer), outputType)
                    .execute(new QueryOrigin(userId, connectionId, executionId, purpose));
        } finally {
            // Runs even when execute throws, so the data providers the executor got through the
            // session are closed before the call returns. The event follows, carrying the platform
            // from the connection info.
            session.closeDataProviders();
            trackingService.sendEvent(eventName, userId, Map.of(
                    "execType", eventParams.execType().name(),
                    "contentType", eventParams.contentType(),
                    "platform", connectionInfo.getPlatform()));
        }
    }
}
