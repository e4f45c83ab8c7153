/*
 * Supplies the row processor for one result set, chosen from its described columns and the
 * execution options.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;

import java.util.List;

public interface RowProcessorProvider {

    RowProcessor get(List<ResultSetColumn> columns, QueryExecutionOptions options);
}
