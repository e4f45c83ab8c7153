/*
 * Maps the column types a Foundry result set reports to platform data types by delegating both
 * calls to the shared DATA_TYPE_CONVERTER of FoundryDataTypeConverter.
 */
package com.quabevel.pro.platform.foundry.core.jdbc;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.CanonicalDataType;
import com.quabevel.pro.platform.commonapi.query.execution.reader.OriginalColumnTypeProcessor;
import com.quabevel.pro.platform.foundry.core.datatype.FoundryDataTypeConverter;

public class FoundryOriginalColumnTypeProcessor implements OriginalColumnTypeProcessor {
    @Override
    public BaseDataType process(String originalTypeName, int sqlType, Long precision, Integer scale) {
        return FoundryDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(originalTypeName, sqlType, precision, scale);
    }

    @Override
    public CanonicalDataType getCanonicalDataType(String originalTypeName, Long precision, Integer scale) {
        return FoundryDataTypeConverter.DATA_TYPE_CONVERTER.getCanonicalDataType(originalTypeName, precision, scale);
    }
}
