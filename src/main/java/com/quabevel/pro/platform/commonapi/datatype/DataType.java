/*
 * Implemented by BaseDataType; the numbers are null when a type has none.
 */
package com.quabevel.pro.platform.commonapi.datatype;

/**
 * A column data type: its name with the length or precision and the scale, where given.
 */
public interface DataType {

    String getName();

    Long getPrecision();

    Integer getScale();
}
