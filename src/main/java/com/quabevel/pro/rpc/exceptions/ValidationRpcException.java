/*
 * Reports failed validation under the VALIDATION code, with the message passed to the parent
 * exception as is.
 */
package com.quabevel.pro.rpc.exceptions;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/**
 * RPC exception for input that failed validation.
 */
@JsonRpcError(code = ValidationRpcException.CODE)
public class ValidationRpcException extends AbstractRpcException {

    /** Numeric code, equal to RpcErrors.VALIDATION_ERROR_CODE. */
    public static final int CODE = RpcErrors.VALIDATION_ERROR_CODE;

    public ValidationRpcException(String message) {
        super(message);
    }
}
