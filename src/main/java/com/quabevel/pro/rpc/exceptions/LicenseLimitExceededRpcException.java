/*
 * RPC exception mapped to JSON-RPC error code -32024, equal to
 * RpcErrors.LICENSE_LIMIT_EXCEEDED_ERROR_CODE; it carries a message but no data object.
 */
package com.quabevel.pro.rpc.exceptions;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/**
 * RPC exception.
 */
@JsonRpcError(code = LicenseLimitExceededRpcException.CODE)
public class LicenseLimitExceededRpcException extends AbstractRpcException {

    /** Numeric code. */
    public static final int CODE = -32024;

    public LicenseLimitExceededRpcException(String message) {
        super(message);
    }
}
