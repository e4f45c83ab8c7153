/*
 * Immutable Lombok value that describes one result column: its 1-based position, label, reported
 * type name and both mapped types.
 */
package com.quabevel.pro.platform.commonapi.query.execution.reader;

import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.datatype.CanonicalDataType;

import lombok.Value;

/**
 * A column of a JDBC result set (index from 1) with its platform and canonical types.
 */
@Value
public class ResultSetColumn {
    int index;
    String name;
    String originalTypeName;
    BaseDataType dataType;
    CanonicalDataType canonicalDataType;
}
