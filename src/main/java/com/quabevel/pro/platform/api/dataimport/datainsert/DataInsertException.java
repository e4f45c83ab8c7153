/*
 * Unchecked exception whose message is shown to the user when an import is refused.
 */
package com.quabevel.pro.platform.api.dataimport.datainsert;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

/** An import that cannot go on, with a message for the user. */
public class DataInsertException extends QuabevelRuntimeException {
    public DataInsertException(String message) {
        super(message);
    }
}
