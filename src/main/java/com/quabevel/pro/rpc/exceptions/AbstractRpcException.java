/*
 * Unchecked base type holding only a message; the functions in AbstractJsonRpcService's exception
 * mapping produce exceptions of this type.
 */
package com.quabevel.pro.rpc.exceptions;

/**
 * Base of the exceptions a JSON-RPC service reports to its caller. Subclasses declare their
 * numeric code with JsonRpcError.
 */
public abstract class AbstractRpcException extends RuntimeException {

    /**
     * No cause is kept: JsonRpcServer reads the JsonRpcError annotation from the root cause, so a
     * cause would hide this exception's code.
     */
    protected AbstractRpcException(String message) {
        super(message);
    }
}
