/*
 * Creates a MySqlStatementProcessor for each statement handed in. One SqlProcessor is shared
 * across all of them, and the options and abort source are passed through unchanged.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessorProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.beans.ConstructorProperties;
import java.sql.Statement;

import javax.annotation.Nullable;

public class MySqlStatementProcessorProvider implements StatementProcessorProvider {
    private final SqlProcessor sqlProcessor;

    /**
     * Names the single constructor argument so that java.beans tooling can map the sqlProcessor
     * property to it.
     */
    @ConstructorProperties("sqlProcessor")
    public MySqlStatementProcessorProvider(SqlProcessor sqlProcessor) {
        this.sqlProcessor = sqlProcessor;
    }

    @Override
    public StatementProcessor get(Statement stmt, QueryExecutionOptions options, @Nullable AbortedSource ctx) {
        return new MySqlStatementProcessor(stmt, sqlProcessor, options, ctx);
    }
}
