/*
 * Signals a denied permission; because it is a ForbiddenOperation, the import servlets answer it
 * with HTTP 403.
 */
package com.quabevel.pro.common.exceptions;

public class PermissionDeniedException extends QuabevelRuntimeException implements ForbiddenOperation {

    public PermissionDeniedException(String message) {
        super(message);
    }
}
