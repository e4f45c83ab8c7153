/*
 * Cancels a running MySQL query by sending KILL QUERY over a separate connection. getServerInfo
 * probes whether performance_schema.threads is readable. getInstance then reads the target
 * connection's processlist id, plus its thread id when readable, and builds an aborter holding
 * them, or an unavailable aborter if that read fails. abort opens a fresh connection from the
 * supplier, checks with the stored thread id that the session still exists, and then either kills
 * the query or falls back to Statement.cancel. Each step is logged with its start and outcome.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.common.utils.ExceptionUtils;
import com.quabevel.pro.common.utils.LoggingUtils;
import com.quabevel.pro.platform.commonapi.query.execution.QueryAborter;
import com.quabevel.pro.platform.commonapi.util.OperationInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlQueryAborterWithQuery implements QueryAborter {
    private static final Logger log = LoggerFactory.getLogger(MySqlQueryAborterWithQuery.class);

    private static final String ONE_ROW_OBTAINED = "1 row";
    private static final String NO_ROWS_OBTAINED = "0 rows";

    /**
     * Returns a row only when the threads table exists and performance_schema is enabled, which is
     * what makes thread ids readable later.
     */
    public static final String QUERY_THREADS_READABLE = """
        SELECT
            1
        FROM
            information_schema.tables
        WHERE
            table_schema = 'performance_schema'
            AND table_name = 'threads'
            AND @@performance_schema = 1""";
    /**
     * Must run on the connection whose queries will be aborted, since CONNECTION_ID() names the
     * session that evaluates it. Column 1 is the processlist id that KILL uses.
     */
    public static final String QUERY_SESSION = """
        SELECT
            processlist_id
            , thread_id
        FROM
            performance_schema.threads
        WHERE
            processlist_id = CONNECTION_ID()""";
    /**
     * Used when threads are not readable: it gives only the processlist id, so no session check
     * can be made before killing.
     */
    public static final String QUERY_CONNECTION_ID = "SELECT CONNECTION_ID()";
    /**
     * Filled with the stored processlist and thread ids; a returned row means the same session
     * still exists on the server.
     */
    private static final String QUERY_VERIFY_SESSION = """
        SELECT
            1
        FROM
            performance_schema.threads
        WHERE
            processlist_id = %s
            AND thread_id = %s""";
    /**
     * Stops the current statement of the target session, not the session itself.
     */
    private static final String QUERY_KILL = "KILL QUERY %s";

    private final Supplier<Connection> abortConnectionSupplier;
    private final String connectionId;
    /**
     * Null when performance_schema threads were not readable; abort then skips the session check.
     */
    private final @Nullable String threadId;

    public MySqlQueryAborterWithQuery(Supplier<Connection> abortConnectionSupplier,
                                      String connectionId,
                                      @Nullable String threadId) {
        this.abortConnectionSupplier = abortConnectionSupplier;
        this.connectionId = connectionId;
        this.threadId = threadId;
    }

    @Override
    public void abort(Statement stmt) {
        OperationInfo abortOp = logStart("Abort query");
        try {
            OperationInfo connectOp = logStart("Abort connection creation");
            // A new connection is taken for each abort and closed on exit, so nothing is sent over
            // the connection running the query.
            try (Connection connection = abortConnectionSupplier.get()) {
                logFinish(connectOp);

                try (Statement abortStmt = connection.createStatement()) {
                    // With a known thread id, a missing session leads to a JDBC cancel of the
                    // original statement instead of KILL, and only if that statement is still
                    // open. Without a thread id, KILL is sent unconditionally.
                    if (threadId != null && !isSessionActual(abortStmt)) {
                        if (!stmt.isClosed()) {
                            OperationInfo cancelOp = logStart("Statement.cancel()");
                            stmt.cancel();
                            logFinish(cancelOp);
                        }
                        return;
                    }

                    killQuery(abortStmt);
                }
            }
        } catch (Exception e) {
            // Clearing abortOp keeps the finally block from logging success after the failure was
            // logged. The early return after cancel still reaches finally and logs success.
            logException(abortOp, e);
            abortOp = null;
            throw ExceptionUtils.getRuntimeException(e);
        } finally {
            if (abortOp != null) {
                logFinish(abortOp);
            }
        }
    }

    /**
     * Any SQL error here is logged and propagates, so abort fails rather than choosing between
     * kill and cancel.
     */
    private boolean isSessionActual(Statement abortStmt) throws SQLException {
        String verifyQuery = QUERY_VERIFY_SESSION.formatted(connectionId, threadId);
        OperationInfo verifyOp = logStart(verifyQuery);
        try (ResultSet resultSet = abortStmt.executeQuery(verifyQuery)) {
            boolean isActual = resultSet.next();
            logFinish(verifyOp.appendOperation(isActual ? ONE_ROW_OBTAINED : NO_ROWS_OBTAINED));
            return isActual;
        } catch (Exception e) {
            logException(verifyOp, e);
            throw e;
        }
    }

    private void killQuery(Statement abortStmt) throws SQLException {
        String killQuery = QUERY_KILL.formatted(connectionId);
        OperationInfo killOp = logStart(killQuery);
        try {
            abortStmt.execute(killQuery);
            logFinish(killOp);
        } catch (Exception e) {
            logException(killOp, e);
            throw e;
        }
    }

    /**
     * Errors are logged and rethrown to the caller, unlike getInstance, which turns query failures
     * into an unavailable aborter.
     */
    public static MySqlServerAbortInfo getServerInfo(Connection connection) throws SQLException {
        OperationInfo op = logStart(QUERY_THREADS_READABLE);
        try (Statement stmt = connection.createStatement();
             ResultSet resultSet = stmt.executeQuery(QUERY_THREADS_READABLE)) {
            boolean threadIdReadable = resultSet.next();
            logFinish(op.appendOperation(threadIdReadable ? ONE_ROW_OBTAINED : NO_ROWS_OBTAINED));
            return new MySqlServerAbortInfo(threadIdReadable);
        } catch (Exception e) {
            logException(op, e);
            throw e;
        }
    }

    public static QueryAborter getInstance(Connection connection, Supplier<Connection> abortConnectionSupplier,
                                           MySqlServerAbortInfo serverInfo) {
        boolean readsThreadId = serverInfo.isThreadIdReadable();
        String query = readsThreadId ? QUERY_SESSION : QUERY_CONNECTION_ID;
        OperationInfo op = logStart(query);
        try (Statement stmt = connection.createStatement();
             ResultSet resultset = stmt.executeQuery(query)) {
            // The result of next() is ignored; with no row, getString throws and the catch returns
            // an unavailable aborter.
            resultset.next();

            MySqlQueryAborterWithQuery result = new MySqlQueryAborterWithQuery(
                abortConnectionSupplier,
                resultset.getString(1),
                readsThreadId ? resultset.getString("thread_id") : null
            );
            logFinish(op.appendOperation(ONE_ROW_OBTAINED));
            return result;
        } catch (Exception e) {
            logException(op, e);
            // Preparation failures become an aborter that throws on use, so the error surfaces
            // only when abort is called.
            return new MySqlUnavailableQueryAborter(e);
        }
    }

    /**
     * The returned OperationInfo carries the operation text and the start that logFinish and
     * logException use for timing.
     */
    private static OperationInfo logStart(String operation) {
        log.info(operation);
        return new OperationInfo(operation);
    }

    private static void logFinish(OperationInfo operationInfo) {
        LoggingUtils.logSuccess(log, operationInfo.getOperation(), operationInfo.getStart());
    }

    private static void logException(OperationInfo operationInfo, Exception e) {
        ExceptionUtils.logException(log, e, operationInfo.getOperation(), operationInfo.getStart());
    }
}
