package com.quabevel.pro.dataio.api;

/**
 * The type a column's values are written as; precision and scale matter for DECIMAL.
 */
public record RecordValueType(CanonicalColumnType type, int precision, int scale) {
}
