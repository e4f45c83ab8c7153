/*
 * Unchecked exception that BlobClientProvider throws when a required connection property is null
 * or blank.
 */
package com.quabevel.pro.externalfs.core.exception;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/**
 * A connection property that the file system needs is not set.
 */
public class PropertyNotFoundException extends QuabevelRuntimeException {

    public PropertyNotFoundException(final String message) {
        super(message);
    }
}
