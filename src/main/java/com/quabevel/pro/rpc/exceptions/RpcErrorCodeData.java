/*
 * Serializable holder for one string code, fixed at construction; CodedRpcException attaches it as
 * the JSON-RPC error data.
 */
package com.quabevel.pro.rpc.exceptions;

import java.io.Serializable;

/**
 * Coded RPC exception data class.
 */
public class RpcErrorCodeData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;

    public RpcErrorCodeData(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
