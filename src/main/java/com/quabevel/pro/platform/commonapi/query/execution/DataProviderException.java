/*
 * The two shorter constructors pass null for what they lack, so getErrorPosition is null whenever
 * no position was given.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import javax.annotation.Nullable;

/**
 * A failure of a query or of the connection it runs on; the error position in the query is set when the
 * platform reports one.
 */
public class DataProviderException extends QuabevelRuntimeException {
    /**
     * A boxed Integer keeps "no position" apart from position 0.
     */
    @Nullable
    private final Integer errorPosition;

    public DataProviderException(String message) {
        this(message, null, null);
    }

    public DataProviderException(String message, @Nullable Throwable cause) {
        this(message, cause, null);
    }

    public DataProviderException(String message, @Nullable Throwable cause, @Nullable Integer errorPosition) {
        super(message, cause);
        this.errorPosition = errorPosition;
    }

    @Nullable
    public Integer getErrorPosition() {
        return errorPosition;
    }
}
