/*
 * Fixes the Foundry parts used to execute one JDBC statement, leaving the execution itself to
 * BaseStatementProcessor. Rows are read through FoundryRowProcessorProvider, column types through
 * FoundryOriginalColumnTypeProcessor, and SQL errors through the generic BaseSqlErrorProcessor.
 */
package com.quabevel.pro.platform.foundry.core.jdbc;

import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseSqlErrorProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseStatementProcessor;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.sql.Statement;

import javax.annotation.Nullable;

public class FoundryStatementProcessor extends BaseStatementProcessor {
    public FoundryStatementProcessor(Statement statement,
                                     SqlProcessor sqlProcessor,
                                     QueryExecutionOptions execOptions,
                                     @Nullable AbortedSource abortedSource) {

        // abortedSource may be null, as its annotation allows, and is passed to the base class
        // unchanged.
        super(statement,
                sqlProcessor,
                new FoundryRowProcessorProvider(),
                execOptions,
                new BaseSqlErrorProcessor(),
                abortedSource,
                new FoundryOriginalColumnTypeProcessor());
    }
}
