/*
 * Serves query execution requests by turning a session id into its stored connection, that
 * connection's platform and the session's preference overrides, then passing script preparation to
 * SqlScriptPreparer and block execution and aborts to QueryExecutionCoordinator. prepareScript and
 * getBlockExecutor perform the same three lookups in a fixed order, because the connection id is
 * read from the session and the platform id from the connection info. parseParameters works
 * without a session and takes the connection id and the parsing preference from its caller. Every
 * public method is restricted to the ADMIN and USER roles.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.api.QueryExecutionApplicationService;
import com.quabevel.pro.dbbrowser.api.enums.ExecutionMode;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.PrepareScriptRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryParameterRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.dbbrowser.core.mappers.ConnectionParametersMapper;
import com.quabevel.pro.dbbrowser.core.mappers.QueryParameterMapper;
import com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution;
import com.quabevel.pro.execution.client.api.UserSessionSyncService;
import com.quabevel.pro.execution.common.api.model.LocalExecutionSession;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.logging.api.Loggable;
import com.quabevel.pro.logging.api.LoggableContext;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryExecutionApplicationServiceImpl implements QueryExecutionApplicationService {
    private static final Logger log = LoggerFactory.getLogger(QueryExecutionApplicationServiceImpl.class);

    private final SessionService sessionService;
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    private final PreferenceService preferenceService;
    private final PlatformRegistry platformRegistry;
    private final SqlScriptPreparer sqlScriptPreparer;
    private final QueryExecutionCoordinator queryExecutionCoordinator;
    private final ConnectionParametersMapper connectionParametersMapper;
    private final QueryParameterMapper queryParameterMapper;
    private final UserSessionSyncService syncService;
    private final CatalogApplicationService catalogApplicationService;

    @Inject
    public QueryExecutionApplicationServiceImpl(
            final SessionService sessionService,
            final DatabaseConnectionInfoApplicationService connectionInfoService,
            final PreferenceService preferenceService,
            final PlatformRegistry platformRegistry,
            final SqlScriptPreparer sqlScriptPreparer,
            final QueryExecutionCoordinator queryExecutionCoordinator,
            final ConnectionParametersMapper connectionParametersMapper,
            final QueryParameterMapper queryParameterMapper,
            final UserSessionSyncService syncService,
            final CatalogApplicationService catalogApplicationService) {
        this.sessionService = sessionService;
        this.connectionInfoService = connectionInfoService;
        this.preferenceService = preferenceService;
        this.platformRegistry = platformRegistry;
        this.sqlScriptPreparer = sqlScriptPreparer;
        this.queryExecutionCoordinator = queryExecutionCoordinator;
        this.connectionParametersMapper = connectionParametersMapper;
        this.queryParameterMapper = queryParameterMapper;
        this.syncService = syncService;
        this.catalogApplicationService = catalogApplicationService;
    }

    /**
     * Reads the parameter-parsing mode from the PARSE_PARAMETERS_PREFERENCE value with this
     * session's overrides applied, builds parser options from it and hands everything to
     * SqlScriptPreparer, which produces the result. ParameterParsing.valueOf throws
     * IllegalArgumentException if the stored preference string does not exactly match a constant
     * name. The isExplain flag goes both into the parser options and directly to the preparer.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    @Loggable(info = "Prepare Script")
    public PrepareScriptRepresentation prepareScript(
            final String sessionId,
            final ScriptResourceRepresentation scriptResource,
            final RunQueryMode mode,
            final int position,
            @Nullable final RangeRepresentation range,
            final boolean isExplain,
            final ExecutionMode execMode) {
        // The session's connection id leads to the connection info, whose platform id then selects
        // the PlatformInfo used for parsing.
        final LocalExecutionSession session = sessionService.getExistingById(sessionId);
        final DatabaseConnectionInfoRepresentation connectionInfo =
                connectionInfoService.getExistingById(session.getConnectionId());
        final PlatformInfo platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());

        final SqlParserOptions parserOptions = new SqlParserOptions(
                ParameterParsing.valueOf(preferenceService.getValue(
                        PreferenceValueGetter.builder(SqlExecutionPreferenceContribution.PARSE_PARAMETERS_PREFERENCE)
                                .preferenceOverrides(session.getPreferenceOverrides())
                                .build())),
                false,
                isExplain);

        return sqlScriptPreparer.prepareScript(
                platformInfo, scriptResource, range, mode, position, parserOptions, isExplain, sessionId, execMode);
    }

    /**
     * Builds, but does not run, an executor for the given blocks. It creates a platform instance
     * bound to the session's connection id and mapped connection parameters, and converts the
     * parameter representations into a name-to-value map. It then bundles these with the script,
     * block ids, mode, range, position and call into BlockExecutionProperties for the coordinator.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public SingleBlockExecutor getBlockExecutor(
            final String sessionId,
            final String executionId,
            final ScriptResourceRepresentation script,
            final List<String> blockIds,
            final RunQueryMode mode,
            @Nullable final RangeRepresentation range,
            @Nullable final Integer position,
            final Collection<QueryParameterRepresentation> parameters,
            final QueryExecutionCall call,
            final BiConsumer<InputStream, QueryOutputType> resultConsumer,
            final boolean useArrow) {

        final LocalExecutionSession session = sessionService.getExistingById(sessionId);
        final DatabaseConnectionInfoRepresentation connectionInfo =
                connectionInfoService.getExistingById(session.getConnectionId());
        final PlatformInfo platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());
        // The mapped parameters are used twice: to create the platform instance, and again when
        // passed to the coordinator alongside it.
        final ConnectionParameters connectionParams = connectionParametersMapper.map(connectionInfo);
        final CommonPlatformInstance platformInstance =
                platformInfo.createPlatformInstance(session.getConnectionId(), connectionParams);
        final Map<String, Object> parameterValues = queryParameterMapper.toValues(parameters);
        // The full map is kept as parameterValues, while args drops every entry whose name starts
        // with "$", so for {"$limit": 10, "id": 5} args is {"id": 5}. Collectors.toMap throws
        // NullPointerException if any kept value is null, and duplicate keys cannot occur because
        // the source is already a map.
        final Map<String, Object> args = parameterValues.entrySet().stream()
                .filter(e -> !e.getKey().startsWith("$"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        final BlockExecutionProperties blockExecutionProperties = new BlockExecutionProperties(
                script, blockIds, parameterValues, args, mode, range, position, call);
        // useArrow selects the output type: true maps to OutputType.DEFAULT and false to
        // OutputType.EXTERNAL, and results reach the caller through resultConsumer.
        return queryExecutionCoordinator.getBlockExecutor(
                blockExecutionProperties,
                session,
                platformInstance,
                connectionParams,
                executionId,
                resultConsumer,
                useArrow ? OutputType.DEFAULT : OutputType.EXTERNAL);
    }

    /**
     * Loads the catalog asset's SQL text, wraps it as a script resource of type "catalog" keyed by
     * the item id, and parses it with the platform of the given connection. The asset is cast to
     * SqlEntityRepresentation, so a non-SQL asset fails with ClassCastException, and the
     * preference string must name a ParameterParsing constant or valueOf throws
     * IllegalArgumentException.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Override
    public Collection<QueryParameterRepresentation> parseParameters(
            final String catalogItemId, final String parseParametersPreference, final String connectionId) {
        final DatabaseConnectionInfoRepresentation connectionInfo =
                connectionInfoService.getExistingById(connectionId);
        final SqlEntityRepresentation catalogItem =
                (SqlEntityRepresentation) catalogApplicationService.getAssetById(catalogItemId, true);
        final ScriptResourceRepresentation script =
                new ScriptResourceRepresentation("catalog", catalogItemId, catalogItem.getContent());
        final PlatformInfo platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());
        final SqlParserOptions parserOptions =
                new SqlParserOptions(ParameterParsing.valueOf(parseParametersPreference), false, false);

        // The parsed Parameter list is converted back to representations by the same mapper that
        // getBlockExecutor uses in the other direction.
        final List<Parameter> params = sqlScriptPreparer.parseParameters(platformInfo, script, parserOptions);
        return queryParameterMapper.toDto(params);
    }

    /**
     * Sets the log message first, then closes the session's data providers locally before asking
     * the sync service to close the session's connection, passing null as its second argument.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Loggable
    @Override
    public void closeConnection(final String sessionId) {
        LoggableContext.setInfo(LocalExecutionSession.addSessionPrefix(sessionId, "Close connection in session"));
        final LocalExecutionSession session = sessionService.getExistingById(sessionId);
        session.closeDataProviders();
        syncService.closeSessionConnection(sessionId, null);
    }

    /**
     * Records the log message with the session prefix, then passes the looked-up session to the
     * coordinator's abortExecution.
     */
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Loggable
    @Override
    public void abortQuery(final String sessionId) {
        LoggableContext.setInfo(LocalExecutionSession.addSessionPrefix(sessionId, "Abort query"));
        final LocalExecutionSession session = sessionService.getExistingById(sessionId);
        queryExecutionCoordinator.abortExecution(session);
    }
}
