/*
 * Reports input that can't be read as given, under the IO_MALFORMED code; the message is passed to
 * the parent exception as is.
 */
package com.quabevel.pro.rpc.exceptions;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/**
 * RPC exception for input the server cannot read or store as given.
 */
@JsonRpcError(code = MalformedInputRpcException.CODE)
public class MalformedInputRpcException extends AbstractRpcException {

    /** Numeric code, equal to RpcErrors.IO_MALFORMED_ERROR_CODE. */
    public static final int CODE = RpcErrors.IO_MALFORMED_ERROR_CODE;

    public MalformedInputRpcException(String message) {
        super(message);
    }
}
