/*
 * An immutable Lombok value made with builder(). EMPTY keeps every default: maxRows 0 for all
 * rows, typed values, and no value processor of the caller's.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import com.quabevel.pro.platform.commonapi.query.execution.reader.AbstractValueProcessor;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * How results are read: at most {@code maxRows} rows per result set (0 for all), values as text or typed, or
 * with a value processor of the caller's.
 */
@Value
@Builder
public class QueryExecutionOptions {
    public static final QueryExecutionOptions EMPTY = QueryExecutionOptions.builder().build();

    int maxRows;
    boolean valuesAsString;
    @Nullable
    AbstractValueProcessor valueProcessor;
}
