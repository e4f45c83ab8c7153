/*
 * Copies the current row of a result set into a new mutable list, one value per column in the
 * given order, each read through the value processor. The caller must have moved the cursor to the
 * row first.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BaseRowProcessor implements RowProcessor {
    private final List<ResultSetColumn> columns;
    private final AbstractValueProcessor valueProcessor;

    public BaseRowProcessor(List<ResultSetColumn> columns, AbstractValueProcessor valueProcessor) {
        this.columns = columns;
        this.valueProcessor = valueProcessor;
    }

    @Override
    public List<Object> processRow(ResultSet resultSet) throws SQLException {
        List<Object> values = new ArrayList<>(columns.size());
        for (ResultSetColumn column : columns) {
            values.add(valueProcessor.getValue(resultSet, column));
        }
        return values;
    }
}
