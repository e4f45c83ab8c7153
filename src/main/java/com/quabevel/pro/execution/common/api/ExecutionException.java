/*
 * Normalizes any failure into ExecutionException, so readers of a result stream handle a single
 * exception type.
 */
package com.quabevel.pro.execution.common.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/**
 * A failed script execution, as seen by the reader of its result stream.
 */
public class ExecutionException extends QuabevelRuntimeException {

    public ExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * An ExecutionException is passed on as it is; anything else is wrapped with its message.
     */
    public static ExecutionException buildFromThrowable(final Throwable throwable) {
        // An ExecutionException is returned as the same object, so wrapping it again never nests a
        // second layer.
        if (throwable instanceof ExecutionException executionException) {
            return executionException;
        }
        // When the message is null, toString stands in. For example, new NullPointerException()
        // gives "java.lang.NullPointerException" as the message.
        final String message = throwable.getMessage() == null ? throwable.toString() : throwable.getMessage();
        return new ExecutionException(message, throwable);
    }
}
