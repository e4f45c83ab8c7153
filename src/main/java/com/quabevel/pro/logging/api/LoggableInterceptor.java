/*
 * Times each call of a @Loggable method and logs one info line on return, or one warn line on
 * failure before rethrowing.
 */
package com.quabevel.pro.logging.api;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Does what @Loggable promises; bound to methods that carry it.
 */
public class LoggableInterceptor implements MethodInterceptor {

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        Logger log = LoggerFactory.getLogger(invocation.getMethod().getDeclaringClass());
        // A @Loggable method may call another: the outer call's text is put back afterwards.
        String outerInfo = LoggableContext.getInfo();
        // Cleared before proceeding so this call starts without the outer call's text.
        LoggableContext.clear();
        long start = System.currentTimeMillis();
        try {
            Object result = invocation.proceed();
            log.info("{} finished in {} ms", describe(invocation), System.currentTimeMillis() - start);
            return result;
        } catch (Throwable e) {
            // Logs e.toString() without the stack trace; the same Throwable is rethrown.
            log.warn("{} failed after {} ms: {}", describe(invocation), System.currentTimeMillis() - start, e.toString());
            throw e;
        } finally {
            // With no outer text the context is left empty.
            LoggableContext.clear();
            if (outerInfo != null) {
                LoggableContext.setInfo(outerInfo);
            }
        }
    }

    private static String describe(MethodInvocation invocation) {
        String info = LoggableContext.getInfo();
        // An empty context text counts as unset.
        if (info != null && !info.isEmpty()) {
            return info;
        }
        Loggable loggable = invocation.getMethod().getAnnotation(Loggable.class);
        // loggable is null when the interceptor is bound to a method without the annotation.
        return loggable == null || loggable.info().isEmpty() ? invocation.getMethod().getName() : loggable.info();
    }
}
