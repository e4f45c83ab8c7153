/*
 * Turns a SQL editor's JSON-RPC calls into calls on the query execution service and the session
 * service. A client first calls create_session, which checks the connection id and returns the
 * session id that the later calls take. prepare_script splits a script into blocks, and run or
 * explain executes them. Both share one private path that makes an execution id and collects every
 * result stream as parsed JSON. abort_query and close_session act on the session by its id. The
 * constructor decides which RPC error each failure becomes.
 */
package com.quabevel.pro.dbbrowser.infrastructure.resource;

import com.quabevel.lexer.api.sql.SqlProcessingException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.dbbrowser.api.QueryExecutionApplicationService;
import com.quabevel.pro.dbbrowser.api.enums.ExecutionMode;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.exceptions.QueryExecutionException;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.PrepareScriptRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryParameterRepresentation;
import com.quabevel.pro.dbbrowser.core.domain.model.SessionService;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Running the editor's SQL in a session over JSON-RPC: a session on a stored connection, scripts prepared into
 * blocks, runs and explain plans whose result sets come back as the JSON result streams, abort and close.
 */
@JsonRpcService
public class QueryExecutionRpcService extends AbstractJsonRpcService {

    private final QueryExecutionApplicationService execution;
    private final SessionService sessionService;
    private final DatabaseConnectionInfoApplicationService connectionInfoService;
    /**
     * Used only to make one new execution id for each run or explain call.
     */
    private final IdGenerator idGenerator;
    /**
     * Parses each result stream the executor hands back into a JsonNode tree.
     */
    private final ObjectMapper mapper;

    /** A finished run: its id in the query history and one JSON result stream a result set. */
    public record ExecutionResult(String executionId, List<JsonNode> results) {
    }

    /**
     * Permission refusals become forbidden errors. SQL lexer failures, validation failures,
     * illegal arguments and platform exceptions all become validation errors carrying only their
     * message. Only QueryExecutionException keeps any data beyond its message.
     */
    @Inject
    public QueryExecutionRpcService(final QueryExecutionApplicationService execution,
                                    final SessionService sessionService,
                                    final DatabaseConnectionInfoApplicationService connectionInfoService,
                                    final IdGenerator idGenerator, final ObjectMapper mapper) {
        // A failed statement keeps its offset in the script; unknown sessions, connections and assets name their id.
        super(new RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(QueryExecutionException.class, t -> new QueryExecutionRpcException(t.getMessage(), t.getErrorPosition()))
                .put(QuabevelRuntimeException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalArgumentException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(SqlProcessingException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.execution = execution;
        this.sessionService = sessionService;
        this.connectionInfoService = connectionInfoService;
        this.idGenerator = idGenerator;
        this.mapper = mapper;
    }

    @JsonRpcMethod("create_session")
    public String createSession(@JsonRpcParam("connection_id") final String connectionId,
                                @JsonRpcParam("preference_overrides") @JsonRpcOptional @Nullable
                                final Map<String, Object> preferenceOverrides) {
        // The returned connection is ignored; the call only checks the connection id before any
        // session is created for it.
        connectionInfoService.getExistingById(connectionId);
        // Omitted overrides become an empty map, so create never receives null. The new session's
        // id is the value that every later call passes as session_id.
        return sessionService.create(connectionId, preferenceOverrides == null ? Map.of() : preferenceOverrides).getId();
    }

    @JsonRpcMethod("prepare_script")
    public PrepareScriptRepresentation prepareScript(@JsonRpcParam("session_id") final String sessionId,
                                                     @JsonRpcParam("script") final ScriptResourceRepresentation script,
                                                     @JsonRpcParam("mode") final RunQueryMode mode,
                                                     @JsonRpcParam("position") @JsonRpcOptional final int position,
                                                     @JsonRpcParam("range") @JsonRpcOptional @Nullable final RangeRepresentation range,
                                                     @JsonRpcParam("is_explain") @JsonRpcOptional final boolean isExplain,
                                                     @JsonRpcParam("execution_mode") final ExecutionMode executionMode) {
        // All parameters go through unchanged, and is_explain decides whether the blocks are
        // prepared for an explain instead of a run.
        return execution.prepareScript(sessionId, script, mode, position, range, isExplain, executionMode);
    }

    /** block_ids: the ids prepare_script gave; without them every statement the mode, range and position select. */
    @JsonRpcMethod("run")
    public ExecutionResult run(@JsonRpcParam("session_id") final String sessionId,
                               @JsonRpcParam("script") final ScriptResourceRepresentation script,
                               @JsonRpcParam("block_ids") @JsonRpcOptional @Nullable final List<String> blockIds,
                               @JsonRpcParam("mode") final RunQueryMode mode,
                               @JsonRpcParam("range") @JsonRpcOptional @Nullable final RangeRepresentation range,
                               @JsonRpcParam("position") @JsonRpcOptional @Nullable final Integer position,
                               @JsonRpcParam("parameters") @JsonRpcOptional @Nullable
                               final Collection<QueryParameterRepresentation> parameters) {
        // RUN is the only thing that separates this call from explain; both take the same private
        // path.
        return execute(QueryExecutionCall.RUN, sessionId, script, blockIds, mode, range, position, parameters);
    }

    /**
     * Takes the same parameters as run and goes through the same execute path, with EXPLAIN as the
     * call kind, so the result streams hold the plans instead of the query results.
     */
    @JsonRpcMethod("explain")
    public ExecutionResult explain(@JsonRpcParam("session_id") final String sessionId,
                                   @JsonRpcParam("script") final ScriptResourceRepresentation script,
                                   @JsonRpcParam("block_ids") @JsonRpcOptional @Nullable final List<String> blockIds,
                                   @JsonRpcParam("mode") final RunQueryMode mode,
                                   @JsonRpcParam("range") @JsonRpcOptional @Nullable final RangeRepresentation range,
                                   @JsonRpcParam("position") @JsonRpcOptional @Nullable final Integer position,
                                   @JsonRpcParam("parameters") @JsonRpcOptional @Nullable
                                   final Collection<QueryParameterRepresentation> parameters) {
        return execute(QueryExecutionCall.EXPLAIN, sessionId, script, blockIds, mode, range, position, parameters);
    }

    /** The parameters of a stored SQL asset; parse_parameters_preference names a ParameterParsing constant. */
    @JsonRpcMethod("parse_parameters")
    public Collection<QueryParameterRepresentation> parseParameters(
            @JsonRpcParam("catalog_item_id") final String catalogItemId,
            @JsonRpcParam("parse_parameters_preference") final String parseParametersPreference,
            @JsonRpcParam("connection_id") final String connectionId) {
        // Needs no session: the service works from the connection id and the stored asset alone.
        return execution.parseParameters(catalogItemId, parseParametersPreference, connectionId);
    }

    @JsonRpcMethod("abort_query")
    public boolean abortQuery(@JsonRpcParam("session_id") final String sessionId) {
        // True only means that the abort call returned without throwing.
        execution.abortQuery(sessionId);
        return true;
    }

    /** Closes the session's connection and forgets the session, so later calls with its id are refused. */
    @JsonRpcMethod("close_session")
    public boolean closeSession(@JsonRpcParam("session_id") final String sessionId) {
        // The connection is closed while the session is still registered, and the session is
        // removed only afterwards. If closeConnection throws, remove is never reached and the
        // session stays registered.
        execution.closeConnection(sessionId);
        sessionService.remove(sessionId);
        return true;
    }

    @SuppressWarnings("java:S107")
    private ExecutionResult execute(final QueryExecutionCall call, final String sessionId,
                                    final ScriptResourceRepresentation script, @Nullable final List<String> blockIds,
                                    final RunQueryMode mode, @Nullable final RangeRepresentation range,
                                    @Nullable final Integer position,
                                    @Nullable final Collection<QueryParameterRepresentation> parameters) {
        // A fresh id is made on every call; the executor receives it and it comes back as
        // executionId, so each call gets its own entry.
        final String executionId = idGenerator.generate();
        // Filled by the callback below, one tree for each stream, in the order the streams arrive.
        final List<JsonNode> results = new ArrayList<>();
        // Null block ids and null parameters become empty lists before the service sees them, so
        // the executor never receives null for either. The stream type passed to the callback is
        // ignored.
        execution.getBlockExecutor(sessionId, executionId, script, blockIds == null ? List.of() : blockIds, mode, range,
                position, parameters == null ? List.of() : parameters, call, (stream, type) -> {
                    try {
                        // readTree parses a whole stream into memory as one tree; for example, a
                        // run producing two result sets adds two nodes.
                        results.add(mapper.readTree(stream));
                    } catch (IOException e) {
                        // The callback cannot throw a checked exception, so a parse failure is
                        // wrapped unchecked and propagates out of execute().
                        throw new UncheckedIOException(e);
                    }
                }, false).execute();
        // Holds whatever streams were collected by the time execute() returned.
        return new ExecutionResult(executionId, results);
    }
}
