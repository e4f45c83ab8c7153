/*
 * Runs a JDBC statement through the shared base processor, supplied with the MySQL row processor
 * provider, the base error processor and the MySQL column type processor. The only change it makes
 * is how the row limit and fetch size are applied to the statement.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseSqlErrorProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseStatementProcessor;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.sql.SQLException;
import java.sql.Statement;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlStatementProcessor extends BaseStatementProcessor {
    private static final Logger log = LoggerFactory.getLogger(MySqlStatementProcessor.class);

    public MySqlStatementProcessor(Statement stmt, SqlProcessor sqlProcessor, QueryExecutionOptions options,
                                   @Nullable AbortedSource ctx) {
        super(stmt, sqlProcessor, new MySqlRowProcessorProvider(), options, new BaseSqlErrorProcessor(), ctx,
            new MySqlOriginalColumnTypeProcessor());
    }

    @Override
    protected void setMaxRowsAndFetchSize(int rowsToFetch) {
        try {
            // Zero or negative counts leave the statement's max rows untouched, so no limit is
            // imposed; for example, 500 caps the result at 500 rows.
            if (rowsToFetch > 0) {
                statement.setMaxRows(rowsToFetch);
            }
            // setFetchSize(Integer.MIN_VALUE) for the streaming of the results
            statement.setFetchSize(Integer.MIN_VALUE);
        } catch (SQLException ex) {
            // Errors are logged and swallowed, so execution continues; if setMaxRows throws,
            // setFetchSize is skipped as well.
            log.error(ex.getMessage(), ex);
        }
    }
}
