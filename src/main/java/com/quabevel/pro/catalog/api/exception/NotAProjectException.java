/*
 * Unchecked exception with a message-only constructor that hands the text to RuntimeException.
 */
package com.quabevel.pro.catalog.api.exception;

/** A path that must name a project folder names something else. */
public class NotAProjectException extends RuntimeException {

    public NotAProjectException(String message) {
        super(message);
    }
}
