/*
 * Reports a missing comment to JSON-RPC clients with the dedicated error code from RpcErrors.
 */
package com.quabevel.comment.infrastructure.rpc.exception;

import com.quabevel.pro.rpc.exceptions.AbstractRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/**
 * Ties this exception to CODE in the error response sent to the client.
 */
@JsonRpcError(code = CommentNotFoundRpcException.CODE)
public class CommentNotFoundRpcException extends AbstractRpcException {

    public static final int CODE = RpcErrors.COMMENT_NOT_FOUND_ERROR_CODE;

    public CommentNotFoundRpcException(String message) {
        super(message);
    }
}
