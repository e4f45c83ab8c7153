/*
 * Extends RuntimeException, so callers need not declare it; the constructors mirror the superclass
 * ones.
 */
package com.quabevel.pro.common.exceptions;

/**
 * Base of the program's own unchecked exceptions.
 */
public class QuabevelRuntimeException extends RuntimeException {

    public QuabevelRuntimeException(String message) {
        super(message);
    }

    /**
     * Without a message, the cause's toString becomes the message, as RuntimeException does.
     */
    public QuabevelRuntimeException(Throwable cause) {
        super(cause);
    }

    public QuabevelRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
