/*
 * Unchecked exception thrown with only a message; methods need not declare it.
 */
package com.quabevel.pro.catalog.api.exception;

/** An update that would store the content the asset already has. */
public class CatalogItemContentUnchangedException extends RuntimeException {

    public CatalogItemContentUnchangedException(String message) {
        super(message);
    }
}
