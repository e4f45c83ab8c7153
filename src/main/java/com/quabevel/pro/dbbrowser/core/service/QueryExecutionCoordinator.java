/*
 * Turns a run request into a SingleBlockExecutor. It reads the session's parameter-parsing and
 * row-limit preferences. It then picks the blocks, either by splitting the script with
 * SqlScriptPreparer or by reading back the requested block ids, and hands both to the executor
 * with the parser provider and the history service. The executor, not this class, gets the data
 * provider and runs the statements. abortExecution acts on the same session object the executor
 * locks, so it is the way to stop a run from another thread.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.core.preferences.SqlExecutionPreferenceContribution;
import com.quabevel.pro.dbbrowser.core.service.SqlScriptPreparer.PreparedBlock;
import com.quabevel.pro.execution.common.api.model.LocalExecutionSession;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.queryhistory.api.QueryHistoryService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.InputStream;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Builds the executors of runs from what the client asks and the session's preferences (row limit,
 * parameter syntax), and aborts the run of a session.
 */
@Singleton
public class QueryExecutionCoordinator {
    /**
     * Splits scripts into blocks, or reads a block back from its id.
     */
    private final SqlScriptPreparer sqlScriptPreparer;
    private final PreferenceService preferenceService;
    private final SqlParserProvider sqlParserProvider;
    private final QueryHistoryService queryHistoryService;

    @Inject
    public QueryExecutionCoordinator(final SqlScriptPreparer sqlScriptPreparer,
                                     final PreferenceService preferenceService,
                                     final SqlParserProvider sqlParserProvider,
                                     final QueryHistoryService queryHistoryService) {
        this.sqlScriptPreparer = sqlScriptPreparer;
        this.preferenceService = preferenceService;
        this.sqlParserProvider = sqlParserProvider;
        this.queryHistoryService = queryHistoryService;
    }

    /**
     * The blocks run are the ones named by id, or without ids every statement the mode, range and position
     * select. The connection parameters are the ones the platform instance was created with.
     */
    @SuppressWarnings("java:S107")
    public SingleBlockExecutor getBlockExecutor(final BlockExecutionProperties properties,
                                                final LocalExecutionSession session,
                                                final CommonPlatformInstance platformInstance,
                                                final ConnectionParameters connectionParameters,
                                                final String executionId,
                                                final BiConsumer<InputStream, QueryOutputType> resultConsumer,
                                                final OutputType outputType) {
        // Session overrides win over the stored preference. The stored value must be a constant
        // name of ParameterParsing, since Enum.valueOf throws IllegalArgumentException for any
        // other text. The same setting goes to the executor, so it parses parameters the way the
        // split did.
        final ParameterParsing parameterParsing = ParameterParsing.valueOf(preferenceService.getValue(
                PreferenceValueGetter.builder(SqlExecutionPreferenceContribution.PARSE_PARAMETERS_PREFERENCE)
                        .preferenceOverrides(session.getPreferenceOverrides())
                        .build()));
        // Becomes the maxRows query option for every statement of the run that is not an explain.
        final int maxRows = preferenceService.getValue(
                PreferenceValueGetter.builder(SqlExecutionPreferenceContribution.MAX_ROW_COUNT_PREFERENCE)
                        .preferenceOverrides(session.getPreferenceOverrides())
                        .build());
        // Ids come from an earlier prepare and take the place of mode, range and position. Without
        // ids the script is split now: the parser is told whether this is an explain, and asIs is
        // false, so each statement becomes its own block.
        final List<PreparedBlock> blocks = properties.blockIds().isEmpty()
                ? sqlScriptPreparer.blocks(platformInstance.getPlatformInfo().getSqlProcessor(), properties.script(),
                        properties.range(), properties.mode(), properties.position(),
                        new SqlParserOptions(parameterParsing, false, properties.call() == QueryExecutionCall.EXPLAIN),
                        false)
                : properties.blockIds().stream().map(id -> sqlScriptPreparer.blockById(properties.script(), id)).toList();
        // The executor keeps all of these and uses them only when execute is called.
        return new SingleBlockExecutor(blocks, properties.values(), properties.call(), session, platformInstance,
                executionId, resultConsumer, outputType, maxRows, parameterParsing, sqlParserProvider,
                queryHistoryService);
    }

    /**
     * Not synchronized here, so it does not wait for the session lock that a running execute
     * holds.
     */
    public void abortExecution(final LocalExecutionSession session) {
        session.abortExecution();
    }
}
