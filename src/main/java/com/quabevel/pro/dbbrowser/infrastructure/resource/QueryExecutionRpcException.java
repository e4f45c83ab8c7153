/*
 * Reports a failed statement under the validation error code, with the statement's offset in the
 * script as the error data when the failure carries one.
 */
package com.quabevel.pro.dbbrowser.infrastructure.resource;

import com.quabevel.pro.rpc.exceptions.AbstractRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcErrorData;

import javax.annotation.Nullable;

/** A failed statement of a run, with its offset in the script as the error data when the platform reports one. */
@JsonRpcError(code = RpcErrors.VALIDATION_ERROR_CODE)
public class QueryExecutionRpcException extends AbstractRpcException {

    /**
     * There is no getter: the annotation makes the JSON-RPC library read this field as the error
     * data. The value is null when no offset was reported.
     */
    @JsonRpcErrorData
    @Nullable
    private final Integer errorPosition;

    public QueryExecutionRpcException(String message, @Nullable Integer errorPosition) {
        super(message);
        this.errorPosition = errorPosition;
    }
}
