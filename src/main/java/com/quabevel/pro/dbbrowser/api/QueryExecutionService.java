package com.quabevel.pro.dbbrowser.api;

import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.core.service.RequestTrackingEventParams;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.pivovarit.function.ThrowingBiConsumer;

import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * None of these methods returns the result. Each hands output to resultConsumer as an InputStream
 * with its QueryOutputType, and the consumer may throw a checked exception.
 */
public interface QueryExecutionService {

    /**
     * Executes a script specified by systemName
     *
     * @param scriptSystemName script systemName
     * @param schemaName schema name
     * @param parameters script parameters
     * @param authenticationHeader authentication header
     * @param headers additional headers
     * @param outputType output type
     * @param resultConsumer result callback
     * @param eventParams tracking parameters {@link RequestTrackingEventParams}
     * @param requestId tracking request ID
     * @param queryOriginForServer query origin purpose
     */
    void executeScript(final String scriptSystemName, final @Nullable String schemaName, final @Nullable Map<String, Object> parameters,
                       final String authenticationHeader, final Map<String, Object> headers, final OutputType outputType,
                       final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                       final RequestTrackingEventParams eventParams, final String requestId, final QueryOrigin.Purpose queryOriginForServer
    );

    /**
     * Executes a block of SQL for the specified connection.
     */
    void executeBlock(final String connectionId, final @Nullable String schema, final String sqlBlock, final Map<String, Object> parameters, final @Nullable Map<String, Object> properties,
                      final String authenticationHeader, final Map<String, Object> headers, final OutputType outputType,
                      final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                      final RequestTrackingEventParams eventParams, final String requestId, final QueryOrigin.Purpose queryOriginForServer
    );

    /**
     * Executes a direct SQL query string.
     */
    void executeSql(final String sqlQuery, final @Nullable Map<String, Object> parameters,
                    final String authenticationHeader, final Map<String, Object> headers, final OutputType outputType,
                    final ThrowingBiConsumer<InputStream, QueryOutputType, ?> resultConsumer,
                    final RequestTrackingEventParams eventParams, final String requestId, final QueryOrigin.Purpose queryOriginForServer
    );

}
