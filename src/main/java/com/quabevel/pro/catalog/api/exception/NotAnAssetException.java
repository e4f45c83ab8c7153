/*
 * Unchecked exception holding just a message; no cause or extra fields are kept.
 */
package com.quabevel.pro.catalog.api.exception;

/** A path or id that must name an asset names something else. */
public class NotAnAssetException extends RuntimeException {

    public NotAnAssetException(String message) {
        super(message);
    }
}
