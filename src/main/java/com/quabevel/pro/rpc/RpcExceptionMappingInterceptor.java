/*
 * AOP Alliance interceptor that runs the intercepted method and, if it throws, asks the target
 * service for a mapped RPC exception and throws that instead.
 */
package com.quabevel.pro.rpc;

import com.quabevel.pro.rpc.exceptions.AbstractRpcException;

import java.util.Optional;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Applies a service's exception mapping to its JSON-RPC methods. JsonRpcServer has no error hook,
 * so the mapping runs around the method itself; the mapped exception carries no cause, because the
 * server reports the root cause. Exceptions the service doesn't map pass through unchanged.
 */
public class RpcExceptionMappingInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } catch (final Throwable exception) {
            // A target that is not an AbstractJsonRpcService gets no mapping, and its exception is
            // rethrown as it is.
            if (invocation.getThis() instanceof AbstractJsonRpcService service) {
                final Optional<AbstractRpcException> mapped = service.mapException(exception);
                if (mapped.isPresent()) {
                    throw mapped.get();
                }
            }
            // Rethrowing the same Throwable keeps its type and stack trace for the server.
            throw exception;
        }
    }
}
