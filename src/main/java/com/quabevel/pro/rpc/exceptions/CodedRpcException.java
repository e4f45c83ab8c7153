/*
 * Base for RPC exceptions carrying a string code: the constructor wraps the code in an
 * RpcErrorCodeData, which becomes the JSON-RPC error data.
 */
package com.quabevel.pro.rpc.exceptions;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcErrorData;

/**
 * RPC exception.
 */
public abstract class CodedRpcException extends AbstractRpcException {

    @JsonRpcErrorData
    private final RpcErrorCodeData data;

    protected CodedRpcException(String message, String code) {
        super(message);
        data = new RpcErrorCodeData(code);
    }

    /** Get data. */
    public RpcErrorCodeData getData() {
        return data;
    }
}
