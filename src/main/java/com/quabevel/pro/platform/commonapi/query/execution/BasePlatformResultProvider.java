/*
 * Runs SQL on a new statement for each call and ties that statement to an optional abort source.
 * With a source, an abort callback for the statement is registered and a shared watcher calls
 * isAborted while processing runs. Both are removed before the statement closes. Errors during an
 * abort come out as QuabevelAbortedException; SQLExceptions from creating or closing the statement
 * come out as DataProviderException.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessorProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL on a connection. While a statement runs, its abort source is polled, and when it is aborted the query
 * aborter stops the statement; the results of an aborted statement are dropped.
 */
public class BasePlatformResultProvider {
    private static final Logger log = LoggerFactory.getLogger(BasePlatformResultProvider.class);
    private static final long ABORT_POLL_MILLIS = 200;
    /**
     * One daemon thread serves every provider in the process, so each poll must stay short; as a
     * daemon it doesn't keep the JVM alive.
     */
    private static final ScheduledExecutorService ABORT_WATCHER = Executors.newSingleThreadScheduledExecutor(
            Thread.ofPlatform().daemon().name("query-abort-watcher").factory());

    private final Connection connection;
    private final StatementProcessorProvider statementProcessorProvider;
    private final QueryAborter queryAborter;

    public BasePlatformResultProvider(Connection connection, StatementProcessorProvider statementProcessorProvider) {
        this(connection, statementProcessorProvider, QueryAborterWithStatementCancel.QUERY_ABORTER_WITH_STATEMENT_CANCEL);
    }

    public BasePlatformResultProvider(Connection connection, StatementProcessorProvider statementProcessorProvider,
                                      QueryAborter queryAborter) {
        this.connection = connection;
        this.statementProcessorProvider = statementProcessorProvider;
        this.queryAborter = queryAborter;
    }

    public List<ProviderBaseResult> getProviderResults(String sql, @Nullable AbortedSource abortedSource,
                                                       QueryExecutionOptions options) {
        try (Statement statement = connection.createStatement()) {
            var processor = statementProcessorProvider.get(statement, options, abortedSource);
            if (abortedSource == null) {
                return processor.process(sql);
            }
            // An already aborted source stops the call before the statement runs or the callback
            // is registered.
            abortedSource.checkAborted();
            abortedSource.setOnAborted(abortOnce(statement));
            // With a fixed delay, the first poll comes 200 ms after the start and each later one
            // 200 ms after the previous one ends.
            ScheduledFuture<?> watcher = ABORT_WATCHER.scheduleWithFixedDelay(abortedSource::isAborted,
                    ABORT_POLL_MILLIS, ABORT_POLL_MILLIS, TimeUnit.MILLISECONDS);
            List<ProviderBaseResult> results;
            try {
                results = processor.process(sql);
            } catch (RuntimeException e) {
                // A cancelled statement may surface as a driver error; while the source is
                // aborted, that error is rewrapped so callers see an abort.
                if (abortedSource.isAborted() && !(e instanceof QuabevelAbortedException)) {
                    throw new QuabevelAbortedException("Query aborted", e);
                }
                throw e;
            } finally {
                // Runs on success and failure alike. Clearing the callback keeps a later abort of
                // the source from reaching this statement after it is closed.
                watcher.cancel(false);
                abortedSource.setOnAborted(null);
            }
            // An abort that arrives after processing finished still discards the results.
            abortedSource.checkAborted();
            return results;
        } catch (SQLException e) {
            throw new DataProviderException(e.getMessage(), e);
        }
    }

    /**
     * Polling may report the abort more than once; the statement is aborted only the first time.
     */
    private Runnable abortOnce(Statement statement) {
        var aborted = new AtomicBoolean();
        return () -> {
            // Whichever thread reports first reaches the aborter. A failing abort is logged, not
            // thrown to that thread.
            if (aborted.compareAndSet(false, true)) {
                try {
                    queryAborter.abort(statement);
                } catch (RuntimeException e) {
                    log.warn("Query abort failed", e);
                }
            }
        };
    }
}
