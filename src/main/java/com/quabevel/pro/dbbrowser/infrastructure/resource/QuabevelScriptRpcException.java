/*
 * Sends a script error to the JSON-RPC client under the script error code, with the positions
 * where it was found serialized as the error data.
 */
package com.quabevel.pro.dbbrowser.infrastructure.resource;

import com.quabevel.pro.rpc.exceptions.AbstractRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.quabevel.script.api.ErrorPosition;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcErrorData;

import java.util.List;

/** A script error, with the places in the scripts it was found at as the error data. */
@JsonRpcError(code = RpcErrors.QUABEVEL_SCRIPT_ERROR_CODE)
public class QuabevelScriptRpcException extends AbstractRpcException {

    @JsonRpcErrorData
    private final List<ErrorPosition> errorPositions;

    public QuabevelScriptRpcException(String message, List<ErrorPosition> errorPositions) {
        super(message);
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // alter the error data. It throws NullPointerException for a null list or a null element.
        this.errorPositions = List.copyOf(errorPositions);
    }

    public List<ErrorPosition> getErrorPositions() {
        return errorPositions;
    }
}
