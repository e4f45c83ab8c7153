/*
 * Unchecked exception for a request the file system does not offer, such as an unknown metadata
 * key.
 */
package com.quabevel.pro.externalfs.core.exception;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

public class FunctionalityNotSupportedException extends QuabevelRuntimeException {

    public FunctionalityNotSupportedException(final String message) {
        super(message);
    }
}
