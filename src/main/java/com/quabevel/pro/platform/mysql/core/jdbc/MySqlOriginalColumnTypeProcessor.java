/*
 * Resolves result column types for the MySQL reader by delegating to the shared
 * MySqlDataTypeConverter instance. process builds the full data type from the name, JDBC type
 * code, precision and scale, while getCanonicalDataType needs no JDBC code and works from the
 * original type name alone.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.CanonicalDataType;
import com.quabevel.pro.platform.commonapi.query.execution.reader.OriginalColumnTypeProcessor;
import com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeConverter;

public class MySqlOriginalColumnTypeProcessor implements OriginalColumnTypeProcessor {
    @Override
    public BaseDataType process(String typeName, int sqlType, Long precision, Integer scale) {
        return MySqlDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(typeName, sqlType, precision, scale);
    }

    @Override
    public CanonicalDataType getCanonicalDataType(final String originalTypeName, final Long precision,
                                                  final Integer scale) {
        return MySqlDataTypeConverter.DATA_TYPE_CONVERTER.getCanonicalDataType(originalTypeName, precision, scale);
    }
}
