/*
 * Turns the current row of a result set into a list of values, one per column.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Reads the values of the result set's current row.
 */
public interface RowProcessor {

    List<Object> processRow(ResultSet resultSet) throws SQLException;
}
