/*
 * Builds the row processor for one result set: a BaseRowProcessor over the given columns, using
 * the value processor from the execution options when one is set.
 */
package com.quabevel.pro.platform.foundry.core.jdbc;

import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseRowProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.ResultSetColumn;
import com.quabevel.pro.platform.commonapi.query.execution.reader.RowProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.RowProcessorProvider;

import java.util.List;

public class FoundryRowProcessorProvider implements RowProcessorProvider {
    @Override
    public RowProcessor get(List<ResultSetColumn> resultSetColumns, QueryExecutionOptions execOptions) {
        return new BaseRowProcessor(
                resultSetColumns,
                execOptions.getValueProcessor() != null
                ? execOptions.getValueProcessor()
                : new FoundryValueProcessor(execOptions.isValuesAsString()));
    }
}
