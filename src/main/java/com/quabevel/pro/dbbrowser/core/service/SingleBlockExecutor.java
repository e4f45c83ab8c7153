/*
 * Executes prepared blocks in order while holding the session's lock. execute starts the session's
 * execution to get an AbortTracker, checks it before each block and calls run. run substitutes
 * parameters, gets the data provider through the session and runs the statement or its explain
 * plan. It then writes one history entry and only after that streams every collected result set to
 * the consumer. A failure or abort in one block ends the loop, so later blocks never start.
 */
package com.quabevel.pro.dbbrowser.core.service;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.api.sql.SqlParameter;
import com.quabevel.lexer.api.sql.SqlParser;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlParserProvider;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.dbbrowser.api.enums.QueryExecutionCall;
import com.quabevel.pro.dbbrowser.api.exceptions.QueryExecutionException;
import com.quabevel.pro.dbbrowser.api.representations.result.scripts.QueryOutputType;
import com.quabevel.pro.dbbrowser.core.service.SqlScriptPreparer.PreparedBlock;
import com.quabevel.pro.execution.common.api.model.LocalExecutionSession;
import com.quabevel.pro.execution.common.api.representations.OutputType;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.abort.AbortTracker;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;
import com.quabevel.pro.queryhistory.api.QueryHistoryService;
import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryRepresentation;
import com.quabevel.pro.scriptexecutor.infrastructure.writer.ArrowResultWriter;
import com.quabevel.pro.scriptexecutor.infrastructure.writer.JsonResultWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * Runs the blocks of one execution, one after the other, on the session's connection. Each result set goes
 * to the consumer as its own stream (Arrow for the editor, JSON for external callers); statements without one
 * give no stream. Every statement is written to the query history. The first failing statement stops the run
 * with a QueryExecutionException whose position is an offset in the script.
 */
public class SingleBlockExecutor {
    private final List<PreparedBlock> blocks;
    private final Map<String, Object> values;
    private final QueryExecutionCall call;
    private final LocalExecutionSession session;
    private final CommonPlatformInstance platformInstance;
    private final String executionId;
    private final BiConsumer<InputStream, QueryOutputType> resultConsumer;
    private final OutputType outputType;
    private final int maxRows;
    private final ParameterParsing parameterParsing;
    private final SqlParserProvider sqlParserProvider;
    private final QueryHistoryService queryHistoryService;

    @SuppressWarnings("java:S107")
    SingleBlockExecutor(final List<PreparedBlock> blocks, final Map<String, Object> values, final QueryExecutionCall call,
                        final LocalExecutionSession session, final CommonPlatformInstance platformInstance,
                        final String executionId, final BiConsumer<InputStream, QueryOutputType> resultConsumer,
                        final OutputType outputType, final int maxRows, final ParameterParsing parameterParsing,
                        final SqlParserProvider sqlParserProvider, final QueryHistoryService queryHistoryService) {
        this.blocks = blocks;
        this.values = values;
        this.call = call;
        this.session = session;
        this.platformInstance = platformInstance;
        this.executionId = executionId;
        this.resultConsumer = resultConsumer;
        this.outputType = outputType;
        this.maxRows = maxRows;
        this.parameterParsing = parameterParsing;
        this.sqlParserProvider = sqlParserProvider;
        this.queryHistoryService = queryHistoryService;
    }

    /**
     * Runs with no origin, so nothing is set on the provider for the database's query log.
     */
    public void execute() {
        execute(null);
    }

    /**
     * Runs the blocks; the origin, when given, is written to the database's query log. Runs of one session
     * wait for each other, because they share its connection.
     */
    public void execute(@Nullable final QueryOrigin queryOrigin) {
        // Holding the session's monitor for the whole loop means a second execute on the same
        // session starts only after this one ends.
        synchronized (session) {
            // The tracker is passed to every provider call of the run and checked between blocks.
            final AbortTracker tracker = session.startExecution();
            for (int index = 0; index < blocks.size(); index++) {
                // Checked before each block, so an abort between statements stops the run before
                // the next one starts.
                tracker.checkAborted();
                run(index, blocks.get(index), tracker, queryOrigin);
            }
        }
    }

    private void run(final int index, final PreparedBlock block, final AbortTracker tracker,
                     @Nullable final QueryOrigin queryOrigin) {
        final Instant start = Instant.now();
        final SqlProcessor sqlProcessor = platformInstance.getPlatformInfo().getSqlProcessor();
        // Computed before the try, so failed and aborted statements are recorded with their text
        // too.
        final String queryText = sqlProcessor.processQueryForLogging(block.sql());
        // Filled completely before anything is streamed, so the consumer sees no partial output of
        // a statement that fails.
        final List<ProviderResultSet> resultSets = new ArrayList<>();
        final DataProvider provider;
        try {
            // Parameters are substituted into the block's own text first, and the platform's
            // processing for execution applies to the result.
            final String sql = sqlProcessor.processQueryForExecuting(substituteParameters(sqlProcessor, block.sql()));
            // The supplier lets the session decide when a provider is created from the platform
            // instance.
            provider = session.dataProvider(() -> platformInstance.createDataProvider(
                    Map.of(), DataProviderCreationOptions.RUN_SCRIPT_WITH_ABORT_WITH_QUERY));
            if (queryOrigin != null) {
                provider.setQueryOrigin(queryOrigin);
            }
            if (call == QueryExecutionCall.EXPLAIN) {
                // The provider runs what it is given, so the query is first turned into the platform's plan query.
                final String explain = sqlProcessor.getExplainPlanTransformations().stream().findFirst()
                        .map(transformation -> transformation.apply(sql)).orElse(sql);
                // Each plan message becomes a one-column row of the plan result set.
                resultSets.add(planResultSet(provider.explainPlan(explain, tracker).messages().stream()
                        .map(message -> List.<Object>of(message.text())).toList()));
            } else {
                // maxRows from the preference caps each result; results that carry no result set
                // are dropped here.
                provider.getProviderResults(sql, tracker, QueryExecutionOptions.builder().maxRows(maxRows).build())
                        .stream()
                        .map(ProviderBaseResult::getResultSet)
                        .flatMap(Optional::stream)
                        .forEach(resultSets::add);
            }
        } catch (QuabevelAbortedException e) {
            // An abort is recorded as ABORTED and rethrown as it is, so the caller sees the abort
            // rather than an execution error.
            record(index, queryText, null, ExecutionStatus.ABORTED, start, e.getMessage());
            throw e;
        } catch (DataProviderException e) {
            record(index, queryText, null, ExecutionStatus.FAILED, start, e.getMessage());
            // The provider's error position is relative to the block's SQL, and adding the block's
            // start makes it a script offset. For example, an error at 7 in a block starting at
            // 120 is reported at 127.
            throw new QueryExecutionException(e.getMessage(), e,
                    e.getErrorPosition() == null ? null : block.start() + e.getErrorPosition());
        } catch (SQLException e) {
            record(index, queryText, null, ExecutionStatus.FAILED, start, e.getMessage());
            // A plain SQLException has no position, so none is reported.
            throw new QueryExecutionException(e.getMessage(), e, null);
        }
        // The history log sums up the row counts: result sets of 3 and 0 rows give "3 row(s), 0
        // row(s)", and a statement with none logs "No result set".
        record(index, queryText, currentDatabase(provider), ExecutionStatus.SUCCESS, start,
                resultSets.stream().map(rs -> rs.getData().size() + " row(s)").reduce((a, b) -> a + ", " + b)
                        .orElse("No result set"));
        // Streaming comes after the history entry, so an exception from the consumer leaves the
        // statement recorded as a success.
        resultSets.forEach(resultSet -> resultConsumer.accept(stream(resultSet), queryOutputType()));
    }

    /**
     * Parameters the script uses get the value given for their name (ignoring case), else their first
     * default; the ones with neither stay as written.
     */
    private String substituteParameters(final SqlProcessor sqlProcessor, final String sql) {
        // With parameter parsing off, the text runs exactly as written.
        if (!parameterParsing.isParameterParsingEnabled()) {
            return sql;
        }
        // The block is parsed again here, so blocks read back by id, whose parameter lists are
        // empty, still get their parameters filled.
        final SqlParser parser = sqlParserProvider.getParser(sql, sqlProcessor.getCodeLexer(), -1, false,
                new SqlParserOptions(parameterParsing, false, false));
        final List<SqlParameter> substitutions = new ArrayList<>();
        for (final SqlParameter parameter : parser.parse().getParameters()) {
            // Names are compared in lower case with the English locale, so matching does not
            // depend on the default locale; a parameter Id takes the value given for ID.
            final String name = parameter.getName().toLowerCase(Locale.ENGLISH);
            // When keys differ only in case, the map's iteration order decides which value wins.
            final var given = values.entrySet().stream()
                    .filter(entry -> entry.getKey().toLowerCase(Locale.ENGLISH).equals(name))
                    .findFirst();
            // Null both when the name is not given and when it is given with a null value.
            Object value = given.map(Map.Entry::getValue).orElse(null);
            if (value == null && !parameter.getDefaultValues().isEmpty()) {
                // Only the first default written beside the parameter is used.
                value = parameter.getDefaultValues().get(0);
            }
            // A name given without a value (and without a default) is cleared, as the parser does for null.
            if (value != null || given.isPresent()) {
                substitutions.add(new SqlParameter(parameter.getName(), value));
            }
        }
        // With no substitutions the text is returned unchanged rather than rebuilt by the parser.
        return substitutions.isEmpty() ? sql : parser.substituteParameters(substitutions);
    }

    /**
     * Plan rows go to the consumer like any result set, under one TEXT column named plan.
     */
    private static ProviderResultSet planResultSet(final List<List<Object>> rows) {
        return new ProviderResultSet(List.of(new ProviderColumn("plan", "TEXT")), rows, false);
    }

    @Nullable
    private static String currentDatabase(final DataProvider provider) {
        try {
            return provider.getMetadata().getConnection().getCatalog();
        } catch (SQLException | RuntimeException e) {
            return null;
        }
    }

    /**
     * One history entry per statement, keyed by the run's execution id and the block's index in
     * the run.
     */
    private void record(final int index, final String queryText, @Nullable final String databaseName,
                        final ExecutionStatus status, final Instant start, @Nullable final String log) {
        queryHistoryService.save(QueryHistoryRepresentation.builder()
                .userId(session.getUserId())
                .executionId(executionId)
                .executionIndex(index)
                .connectionId(session.getConnectionId())
                .databaseName(databaseName)
                .queryText(queryText)
                .status(status)
                .startTimestamp(start)
                .executionLog(log)
                .build());
    }

    /**
     * Must agree with stream: EXTERNAL output is JSON, and any other output is Arrow.
     */
    private QueryOutputType queryOutputType() {
        return outputType == OutputType.EXTERNAL ? QueryOutputType.JSON : QueryOutputType.ARROW;
    }

    /**
     * The whole result set is written into memory before the consumer gets it; an IOException from
     * a writer becomes an UncheckedIOException.
     */
    private InputStream stream(final ProviderResultSet resultSet) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (outputType == OutputType.EXTERNAL) {
                JsonResultWriter.write(resultSet, out);
            } else {
                ArrowResultWriter.write(resultSet, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
