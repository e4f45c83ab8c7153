/*
 * Unchecked exception for a revision conflict, built from a message alone or from a message with
 * an underlying cause.
 */
package com.quabevel.pro.catalog.api.exception;

public class RevisionConflictException extends RuntimeException {
    public RevisionConflictException(String message) {
        super(message);
    }

    public RevisionConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
