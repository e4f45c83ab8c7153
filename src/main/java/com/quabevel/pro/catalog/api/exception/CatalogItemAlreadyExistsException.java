/*
 * Unchecked runtime exception that carries nothing but the message given to it.
 */
package com.quabevel.pro.catalog.api.exception;

/** An item of the same name already exists in the target folder. */
public class CatalogItemAlreadyExistsException extends RuntimeException {

    public CatalogItemAlreadyExistsException(String message) {
        super(message);
    }
}
