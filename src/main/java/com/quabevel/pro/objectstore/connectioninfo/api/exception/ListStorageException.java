/*
 * Runtime exception for failures while listing storage content, with a factory that builds its
 * message from the cause.
 */
package com.quabevel.pro.objectstore.connectioninfo.api.exception;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

public class ListStorageException extends QuabevelRuntimeException {
    private static final String LIST_STORAGE_ERROR = "An error occurred while reading the content of the storage";

    public ListStorageException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public static ListStorageException create(Throwable cause) {
        // A null cause, or a cause whose message is null or blank, gives the fixed text alone. A
        // cause whose message is "timeout" gives the fixed text followed by ": timeout".
        String detail = cause == null ? null : cause.getMessage();
        return new ListStorageException(detail == null || detail.isBlank() ? LIST_STORAGE_ERROR : LIST_STORAGE_ERROR + ": " + detail, cause);
    }
}
