/*
 * Pairs a failure's message with the error position that the SQL processor's analyzer finds for it
 * in the query.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.query.error.SQLErrorAnalyzer;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderException;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

/**
 * Turns a failed statement into a DataProviderException with the error position the platform reports.
 */
public class BaseSqlErrorProcessor {

    public DataProviderException process(Exception exception, String sql, SqlProcessor sqlProcessor) {
        // A null message falls back to toString, so the new exception's message is never null; the
        // position, found with no query shift, stays null when the analyzer reports none.
        String message = exception.getMessage() == null ? exception.toString() : exception.getMessage();
        Integer position = sqlProcessor.getSqlErrorAnalyzer()
                .getErrorPosition(message, sql, SQLErrorAnalyzer.QueryShift.NONE)
                .orElse(null);
        return new DataProviderException(message, exception, position);
    }
}
