/*
 * Carries a nullable error offset alongside the message and cause, so a client can point at the
 * failing place in the script. A null offset means the platform gave no position.
 */
package com.quabevel.pro.dbbrowser.api.exceptions;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import javax.annotation.Nullable;

/**
 * A statement of a run failed; the error position is an offset into the script the user sent, when the
 * platform reports one.
 */
public class QueryExecutionException extends QuabevelRuntimeException {
    @Nullable
    private final Integer errorPosition;

    public QueryExecutionException(final String message, final Throwable cause, @Nullable final Integer errorPosition) {
        super(message, cause);
        this.errorPosition = errorPosition;
    }

    @Nullable
    public Integer getErrorPosition() {
        return errorPosition;
    }
}
