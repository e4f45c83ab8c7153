/*
 * Supplies row processors for reading MySQL results, each one a BaseRowProcessor over the given
 * columns.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;
import com.quabevel.pro.platform.commonapi.query.execution.reader.BaseRowProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.ResultSetColumn;
import com.quabevel.pro.platform.commonapi.query.execution.reader.RowProcessor;
import com.quabevel.pro.platform.commonapi.query.execution.reader.RowProcessorProvider;

import java.util.List;

public class MySqlRowProcessorProvider implements RowProcessorProvider {
    @Override
    public RowProcessor get(List<ResultSetColumn> columns, QueryExecutionOptions options) {
        // A value processor set in the options takes precedence; otherwise a new
        // MySqlValueProcessor is made on each call, following the values-as-string flag.
        return new BaseRowProcessor(columns,
            options.getValueProcessor() != null ? options.getValueProcessor() :
                new MySqlValueProcessor(options.isValuesAsString()));
    }
}
