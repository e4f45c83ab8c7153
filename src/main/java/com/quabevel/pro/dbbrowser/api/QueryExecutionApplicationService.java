/*
 * Every call except parseParameters is keyed by the editor session id, so a later executor for the
 * same session runs blocks by the ids that prepareScript produced. Results are not returned from
 * getBlockExecutor; they are streamed to the consumer together with their output type. abortQuery
 * and closeConnection act on the session and return nothing.
 */
package com.quabevel.pro.dbbrowser.api;

import com.quabevel.pro.dbbrowser.api.enums.ExecutionMode;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.enums.RunQueryMode;
import com.quabevel.pro.dbbrowser.api.representations.RangeRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.ScriptResourceRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.PrepareScriptRepresentation;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryParameterRepresentation;
import com.quabevel.pro.dbbrowser.core.service.SingleBlockExecutor;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Running the editor's SQL in a session: prepare a script into blocks, run them, abort, close.
 */
public interface QueryExecutionApplicationService {

    /**
     * position is the cursor offset, which STATEMENT mode uses to pick the statement; range is
     * optional. isExplain and execMode are passed separately from mode.
     */
    PrepareScriptRepresentation prepareScript(String sessionId, ScriptResourceRepresentation scriptResource,
                                              RunQueryMode mode, int position, @Nullable RangeRepresentation range,
                                              boolean isExplain, ExecutionMode execMode);

    /**
     * The executor runs the blocks when asked and hands each result set to resultConsumer.
     */
    SingleBlockExecutor getBlockExecutor(String sessionId, String executionId, ScriptResourceRepresentation script,
                                         List<String> blockIds, RunQueryMode mode, @Nullable RangeRepresentation range,
                                         @Nullable Integer position, Collection<QueryParameterRepresentation> parameters,
                                         QueryExecutionCall call, BiConsumer<InputStream, QueryOutputType> resultConsumer,
                                         boolean useArrow);

    /**
     * Takes a catalog item and a connection id rather than a session id, so it does not depend on
     * a prepared script.
     */
    Collection<QueryParameterRepresentation> parseParameters(String catalogItemId, String parseParametersPreference,
                                                             String connectionId);

    void closeConnection(String sessionId);

    void abortQuery(String sessionId);
}
