/*
 * Unchecked exception carrying only its message, passed straight to RuntimeException.
 */
package com.quabevel.pro.catalog.api.exception;

/** A path that must name a folder names something else. */
public class NotAFolderException extends RuntimeException {

    public NotAFolderException(String message) {
        super(message);
    }
}
