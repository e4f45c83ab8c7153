/*
 * Unchecked exception whose only state is its message, so throwers need no throws clause.
 */
package com.quabevel.pro.catalog.api.exception;

/** A path matches more than one catalog item. */
public class AmbiguousPathException extends RuntimeException {

    public AmbiguousPathException(String message) {
        super(message);
    }
}
