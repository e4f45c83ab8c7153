/*
 * Error the JSON-RPC layer reports with the FORBIDDEN code; the no-argument constructor supplies a
 * default message, and the other passes its message on unchanged.
 */
package com.quabevel.pro.rpc.exceptions;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/**
 * RPC exception for a call the current user may not make.
 */
@JsonRpcError(code = ForbiddenException.CODE)
public class ForbiddenException extends AbstractRpcException {

    /** Numeric code, equal to RpcErrors.FORBIDDEN_ERROR_CODE. */
    public static final int CODE = RpcErrors.FORBIDDEN_ERROR_CODE;

    public ForbiddenException() {
        this("Operation is forbidden");
    }

    public ForbiddenException(String message) {
        super(message);
    }
}
