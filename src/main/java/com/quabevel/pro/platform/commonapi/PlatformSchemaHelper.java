/*
 * Per-platform answers used for table creation: a long string type that depends on the column
 * count, the limits and a type checker.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.DataTypeChecker;

/**
 * Type and naming rules used when the application creates tables on a platform.
 */
public interface PlatformSchemaHelper {

    BaseDataType getLongStringDataType(int columnCount);

    PlatformLimits getLimits();

    DataTypeChecker getDataTypeChecker();
}
