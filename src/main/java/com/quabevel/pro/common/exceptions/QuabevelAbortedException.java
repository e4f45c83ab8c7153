/*
 * Unchecked, and can be built with or without the underlying cause.
 */
package com.quabevel.pro.common.exceptions;

/**
 * The operation was stopped on request or by a timeout, not by a fault.
 */
public class QuabevelAbortedException extends QuabevelRuntimeException {

    public QuabevelAbortedException(String message) {
        super(message);
    }

    /**
     * Keeps the cause, so its stack trace stays available to whoever catches this.
     */
    public QuabevelAbortedException(String message, Throwable cause) {
        super(message, cause);
    }
}
