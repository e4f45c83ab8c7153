/*
 * JSON-RPC error raised when an object-store object is missing. The annotation reports its code
 * from CODE.
 */
package com.quabevel.pro.objectstore.browser.infrastructure.rpc.exception;

import com.quabevel.pro.rpc.exceptions.AbstractRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

@JsonRpcError(code = ObjectNotFoundRpcException.CODE)
public class ObjectNotFoundRpcException extends AbstractRpcException {

    public static final int CODE = RpcErrors.OBJECT_STORE_OBJECT_NOT_FOUND_CODE;

    public ObjectNotFoundRpcException(String message) {
        super(message);
    }
}
