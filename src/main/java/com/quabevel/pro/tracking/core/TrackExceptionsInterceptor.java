/*
 * Wraps each method that carries TrackExceptions. The call runs unchanged, and any Throwable it
 * throws is reported through TrackingService unless it matches an excluded type, then rethrown as
 * is.
 */
package com.quabevel.pro.tracking.core;

import com.quabevel.pro.tracking.api.TrackExceptions;
import com.quabevel.pro.tracking.api.TrackingService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Applies {@link TrackExceptions}: reports the exception as an EXCEPTION_EVENT, then rethrows it.
 */
public class TrackExceptionsInterceptor implements MethodInterceptor {

    public static final String EXCEPTION_EVENT = "EXCEPTION_EVENT";

    /**
     * Field injection through a Provider, because the module creates this interceptor by hand and
     * fills it with requestInjection. The service is looked up only when an exception occurs.
     */
    @Inject private Provider<TrackingService> trackingService;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } catch (Throwable e) {
            // Read from the invoked method. The module binds this interceptor only to methods
            // carrying the annotation, so it is present here.
            TrackExceptions track = invocation.getMethod().getAnnotation(TrackExceptions.class);
            if (Arrays.stream(track.excludes()).noneMatch(excluded -> excluded.isInstance(e))) {
                // The event carries no user. Map.of refuses null values, so Objects.toString turns
                // a null message into the text "null".
                trackingService.get().sendEvent(EXCEPTION_EVENT, null, Map.of(
                        "category", track.category(),
                        "method", invocation.getMethod().getName(),
                        "exception", e.getClass().getName(),
                        "message", Objects.toString(e.getMessage())));
            }
            throw e;
        }
    }
}
