/*
 * Tells the shared value-conversion logic which columns hold numbers or booleans. Both checks
 * decide from the canonical type name only and ignore the original type name, and the
 * values-as-string flag goes straight to the base class.
 */
package com.quabevel.pro.platform.foundry.core.jdbc;

import com.quabevel.pro.platform.commonapi.datatype.DataTypeParser;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeUtils;
import com.quabevel.pro.platform.commonapi.query.execution.reader.AbstractValueProcessor;

public class FoundryValueProcessor extends AbstractValueProcessor {
    public FoundryValueProcessor(boolean valueAsString) {
        super(valueAsString);
    }

    @Override
    protected boolean isNumericDataType(String canonicalDataTypeName,
                                        String originalTypeName) {
        return DataTypeUtils.isNumeric(canonicalDataTypeName);
    }

    @Override
    protected boolean isBooleanDataType(String canonicalDataTypeName,
                                        String originalTypeName) {
        return DataTypeParser.isBoolean(canonicalDataTypeName);
    }
}
