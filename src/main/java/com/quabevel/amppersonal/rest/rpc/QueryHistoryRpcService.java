/*
 * Offers two JSON-RPC calls over query history: the newest unique databases among successful
 * executions, and the log of one execution. Both calls delegate to QueryHistoryService, and the
 * mapping passed to the base class turns OperationNotAllowedException into ForbiddenException.
 */
package com.quabevel.amppersonal.rest.rpc;

import com.quabevel.pro.queryhistory.api.QueryHistoryService;
import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.api.representation.QueryDatabaseResponseRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryExecutionLogRepresentation;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.EnumSet;
import java.util.Optional;

@JsonRpcService
public class QueryHistoryRpcService extends AbstractJsonRpcService {
    private final QueryHistoryService queryHistoryService;

    @Inject
    public QueryHistoryRpcService(final QueryHistoryService queryHistoryService) {
        // The mapping is built statically because the superclass constructor must run before any
        // instance field is set.
        super(buildExceptionMapping().build());

        this.queryHistoryService = queryHistoryService;
    }

    @JsonRpcMethod("newest_unique_databases")
    public QueryDatabaseResponseRepresentation newestUniqueDatabases() {
        // A one-element set restricts the query to SUCCESS, so executions with any other status
        // never contribute a database.
        return queryHistoryService.newestUniqueDatabases(EnumSet.of(ExecutionStatus.SUCCESS));
    }

    @JsonRpcMethod("get_execution_log")
    public Optional<QueryExecutionLogRepresentation> getQueryExecutionLog(
            @JsonRpcParam("execution_id") final String executionId,
            @JsonRpcParam("execution_index") final int executionIndex
    ) {
        // Both parameters go unchecked to findQueryExecutionLog, and its Optional is returned
        // unchanged.
        return queryHistoryService.findQueryExecutionLog(executionId, executionIndex);
    }

    private static AbstractJsonRpcService.RpcExceptionsMappingBuilder buildExceptionMapping() {
        // Only OperationNotAllowedException is mapped; any other exception from the history
        // service is left to the base class's default handling.
        return new AbstractJsonRpcService.RpcExceptionsMappingBuilder()
                .put(OperationNotAllowedException.class, e -> new ForbiddenException(e.getMessage()));
    }

}
