/*
 * Factory that FoundryDataProvider hands to its result provider; it wraps each JDBC statement in a
 * new FoundryStatementProcessor, sharing the one SqlProcessor given at construction.
 */
package com.quabevel.pro.platform.foundry.core.jdbc;

import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.StatementProcessorProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.sql.Statement;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class FoundryStatementProcessorProvider implements StatementProcessorProvider {

    /**
     * Set by the Lombok all-arguments constructor and reused for every statement.
     */
    private final SqlProcessor sqlProcessor;

    @Override
    public StatementProcessor get(Statement statement,
                                  QueryExecutionOptions execOptions,
                                  @Nullable AbortedSource abortedSource) {
        // A fresh processor is made for each call, so nothing is kept between statements.
        return new FoundryStatementProcessor(statement, sqlProcessor, execOptions, abortedSource);
    }
}
