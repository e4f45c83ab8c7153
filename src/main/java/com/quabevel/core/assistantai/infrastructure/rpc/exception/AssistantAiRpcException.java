/*
 * Carries assistant failures to JSON-RPC clients, all under the single numeric error code taken
 * from RpcErrors. The annotation reads CODE, so changing that constant changes the code clients
 * see.
 */
package com.quabevel.core.assistantai.infrastructure.rpc.exception;

import com.quabevel.pro.rpc.exceptions.CodedRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/** RPC form of an assistant failure; the string code tells the failures apart. */
@JsonRpcError(code = AssistantAiRpcException.CODE)
public class AssistantAiRpcException extends CodedRpcException {

    public static final int CODE = RpcErrors.ASSISTANT_AI_ERROR_CODE;

    public AssistantAiRpcException(final String message, final String code) {
        super(message, code);
    }
}
