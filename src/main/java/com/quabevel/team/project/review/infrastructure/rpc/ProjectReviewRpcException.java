/*
 * A single exception type for every broken review rule. Clients tell the rules apart by the string
 * code, because the numeric JSON-RPC code is the same for all of them.
 */
package com.quabevel.team.project.review.infrastructure.rpc;

import com.quabevel.pro.rpc.exceptions.CodedRpcException;

import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcError;

/** Reported under JSON-RPC error code CODE; the string code names the broken review rule. */
@JsonRpcError(code = ProjectReviewRpcException.CODE)
public class ProjectReviewRpcException extends CodedRpcException {

    public static final int CODE = -4100;

    /**
     * The message is text for people, while the code is the value clients branch on.
     */
    public ProjectReviewRpcException(final String message, final String code) {
        super(message, code);
    }
}
