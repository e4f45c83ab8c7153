/*
 * Fixed set of column types: signed and unsigned integers by width, floats, decimal, text, binary
 * and temporal.
 */
package com.quabevel.pro.dataio.api;

/**
 * Platform-neutral column types: platforms map their data types to these, and record values are
 * written by them.
 */
public enum CanonicalColumnType {
    BOOL,
    INT8,
    UINT8,
    INT16,
    UINT16,
    INT32,
    UINT32,
    INT64,
    UINT64,
    FLOAT16,
    FLOAT32,
    FLOAT64,
    DECIMAL,
    STRING,
    BINARY,
    DATE,
    TIME,
    TIMESTAMP
}
