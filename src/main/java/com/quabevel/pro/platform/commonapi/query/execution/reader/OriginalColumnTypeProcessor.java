/*
 * Converts a column's reported type name, JDBC type code, precision and scale into the platform
 * data type and the canonical type that readColumns stores for each column.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.CanonicalDataType;

/**
 * Maps the type a result set column reports to the platform's and the canonical data type.
 */
public interface OriginalColumnTypeProcessor {

    BaseDataType process(String typeName, int sqlType, Long precision, Integer scale);

    CanonicalDataType getCanonicalDataType(String originalTypeName, Long precision, Integer scale);
}
