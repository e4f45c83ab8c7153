/*
 * JSON-RPC error for lineage failures: the annotation reports every instance under the one lineage
 * error code, while the string code carries the specific reason.
 */
package com.quabevel.core.lineage.infrastructure.rpc;

import com.quabevel.pro.rpc.exceptions.CodedRpcException;
import com.quabevel.pro.rpc.exceptions.RpcErrors;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

@JsonRpcError(code = LineageRpcException.CODE)
public class LineageRpcException extends CodedRpcException {

	public static final int CODE = RpcErrors.LINEAGE_ERROR_CODE;

	public LineageRpcException(final String message, final String code) {
		super(message, code);
	}
}
