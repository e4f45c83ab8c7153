/*
 * Unchecked exception signalling that an asset to be created already exists.
 */
package com.quabevel.pro.catalog.api.exception;

public class AssetAlreadyExistsException extends RuntimeException {

    public AssetAlreadyExistsException(String message) {
        super(message);
    }
}
