/*
 * Runs one SQL text on a JDBC statement and returns each result the driver yields, in the driver's
 * order. process sets the row cap and calls execute. It then loops over getResultSet,
 * getUpdateCount and getMoreResults until the driver reports neither a result set nor an update
 * count. Each result set goes to read, which describes the columns through readColumns and the
 * column type processor, gets a row processor for them and copies rows while checking for abort.
 * SQL and runtime failures are converted by the error processor, which gets the SQL text and the
 * SQL processor.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderColumn;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Runs the SQL and reads every result it returns, in order: result sets (up to the row limit) and update counts.
 */
public class BaseStatementProcessor implements StatementProcessor {
    /**
     * Abort is checked before rows 0, 100, 200 and so on, so at most 100 rows are read between
     * checks without paying for a check on every row.
     */
    private static final int ROWS_BETWEEN_ABORT_CHECKS = 100;

    protected final Statement statement;
    private final SqlProcessor sqlProcessor;
    private final RowProcessorProvider rowProcessorProvider;
    private final QueryExecutionOptions options;
    private final BaseSqlErrorProcessor errorProcessor;
    /**
     * When null, read never checks for abort.
     */
    @Nullable
    private final AbortedSource abortedSource;
    private final OriginalColumnTypeProcessor originalColumnTypeProcessor;

    public BaseStatementProcessor(Statement statement, SqlProcessor sqlProcessor,
                                  RowProcessorProvider rowProcessorProvider, QueryExecutionOptions options,
                                  BaseSqlErrorProcessor errorProcessor, @Nullable AbortedSource abortedSource,
                                  OriginalColumnTypeProcessor originalColumnTypeProcessor) {
        this.statement = statement;
        this.sqlProcessor = sqlProcessor;
        this.rowProcessorProvider = rowProcessorProvider;
        this.options = options;
        this.errorProcessor = errorProcessor;
        this.abortedSource = abortedSource;
        this.originalColumnTypeProcessor = originalColumnTypeProcessor;
    }

    @Override
    public List<ProviderBaseResult> process(String sql) {
        // One row more than the limit is fetched to tell whether the limit cut the result.
        int maxRows = options.getMaxRows();
        // Example: a limit of 500 caps the statement at 501 rows, while a limit of 0 leaves the
        // statement's existing cap untouched.
        setMaxRowsAndFetchSize(maxRows > 0 ? maxRows + 1 : 0);
        try {
            var results = new ArrayList<ProviderBaseResult>();
            boolean isResultSet = statement.execute(sql);
            while (true) {
                if (isResultSet) {
                    // try-with-resources closes each result set after it is read, before the
                    // statement moves on to the next result.
                    try (ResultSet resultSet = statement.getResultSet()) {
                        results.add(ProviderBaseResult.ofResultSet(read(resultSet, maxRows)));
                    }
                } else {
                    int updateCount = statement.getUpdateCount();
                    // Under JDBC, no result set together with an update count of -1 means no
                    // results remain; this is the loop's only normal exit.
                    if (updateCount < 0) {
                        return results;
                    }
                    results.add(ProviderBaseResult.ofAffectedRowCount(updateCount));
                }
                isResultSet = statement.getMoreResults();
            }
        } catch (QuabevelAbortedException e) {
            // Aborts are rethrown unchanged so the next catch does not hand them to the error
            // processor.
            throw e;
        } catch (SQLException | RuntimeException e) {
            throw errorProcessor.process(e, sql, sqlProcessor);
        }
    }

    protected void setMaxRowsAndFetchSize(int rowsToFetch) {
        try {
            if (rowsToFetch > 0) {
                statement.setMaxRows(rowsToFetch);
            }
        } catch (SQLException e) {
            // This runs before any SQL is executed, so no statement text is passed along with the
            // error.
            throw errorProcessor.process(e, "", sqlProcessor);
        }
    }

    private ProviderResultSet read(ResultSet resultSet, int maxRows) throws SQLException {
        List<ResultSetColumn> columns = readColumns(resultSet.getMetaData());
        RowProcessor rowProcessor = rowProcessorProvider.get(columns, options);
        var rows = new ArrayList<List<Object>>();
        boolean limitReached = false;
        while (resultSet.next()) {
            // The statement was capped at maxRows + 1, so a successful next() with maxRows rows
            // already held proves the result had more. That extra row is dropped and the result is
            // marked as cut. Example: with a limit of 2 and 3 rows, rows 1 and 2 are kept and the
            // third sets limitReached.
            if (maxRows > 0 && rows.size() == maxRows) {
                limitReached = true;
                break;
            }
            // This also runs with 0 rows held, so an abort is noticed before the first row is
            // read.
            if (abortedSource != null && rows.size() % ROWS_BETWEEN_ABORT_CHECKS == 0) {
                abortedSource.checkAborted();
            }
            rows.add(rowProcessor.processRow(resultSet));
        }
        // Only the label and the original type name reach the result; the full column descriptions
        // went to the row processor provider.
        return new ProviderResultSet(columns.stream()
                .map(column -> new ProviderColumn(column.getName(), column.getOriginalTypeName()))
                .toList(), rows, limitReached);
    }

    private List<ResultSetColumn> readColumns(ResultSetMetaData metaData) throws SQLException {
        var columns = new ArrayList<ResultSetColumn>();
        // JDBC column indexes start at 1, hence the inclusive bound.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            String typeName = metaData.getColumnTypeName(i);
            long precision = metaData.getPrecision(i);
            int scale = metaData.getScale(i);
            // The label is used rather than the column name, so aliases written in the query
            // become the column names.
            columns.add(new ResultSetColumn(i, metaData.getColumnLabel(i), typeName,
                    originalColumnTypeProcessor.process(typeName, metaData.getColumnType(i), precision, scale),
                    originalColumnTypeProcessor.getCanonicalDataType(typeName, precision, scale)));
        }
        return columns;
    }
}
