/*
 * Reads one column of the current row. Subclasses decide which type names count as boolean or
 * numeric, and getStringValue is the hook for everything read as text.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a column value: numbers and booleans typed, everything else as text; or all as text when asked.
 */
public abstract class AbstractValueProcessor {
    private final boolean valueAsString;

    protected AbstractValueProcessor(boolean valueAsString) {
        this.valueAsString = valueAsString;
    }

    public Object getValue(ResultSet resultSet, ResultSetColumn column) throws SQLException {
        int index = column.getIndex();
        if (!valueAsString) {
            String canonicalTypeName = column.getCanonicalDataType().getName();
            // The boolean test runs first, so a type that both predicates accept is read as
            // boolean.
            if (isBooleanDataType(canonicalTypeName, column.getOriginalTypeName())) {
                // getBoolean gives false for SQL NULL, so wasNull turns that back into null.
                boolean value = resultSet.getBoolean(index);
                return resultSet.wasNull() ? null : value;
            }
            if (isNumericDataType(canonicalTypeName, column.getOriginalTypeName())) {
                // Numbers keep whatever Java type the driver's getObject picks.
                return resultSet.getObject(index);
            }
        }
        return getStringValue(resultSet, index, column.getDataType());
    }

    protected String getStringValue(ResultSet resultSet, int idx, BaseDataType dataType) throws SQLException {
        return resultSet.getString(idx);
    }

    protected abstract boolean isNumericDataType(String canonicalTypeName, String originalTypeName);

    protected abstract boolean isBooleanDataType(String canonicalTypeName, String originalTypeName);
}
