/*
 * Marks methods whose thrown exceptions TrackExceptionsInterceptor reports. Runtime retention lets
 * the interceptor read the annotation.
 */
package com.quabevel.pro.tracking.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Sends a tracking event for each exception the method throws, except the excluded types. The
 * exception is rethrown unchanged.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TrackExceptions {

    String category();

    /**
     * Matched with isInstance, so subclasses of an excluded type are skipped too.
     */
    Class<? extends Throwable>[] excludes() default {};
}
