/*
 * Creates a statement processor bound to one JDBC statement and its execution options. The abort
 * source passed to it may be null.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;

import java.sql.Statement;

import javax.annotation.Nullable;

public interface StatementProcessorProvider {

    StatementProcessor get(Statement statement, QueryExecutionOptions options, @Nullable AbortedSource abortedSource);
}
