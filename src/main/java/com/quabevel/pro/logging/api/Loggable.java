/*
 * Kept at run time on methods so LoggableInterceptor can read it by reflection.
 */
package com.quabevel.pro.logging.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logs each call of the method with its duration and outcome. The text is info, or what the
 * method set through LoggableContext.setInfo, or else the method's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Loggable {

    /**
     * Empty means unset; a non-empty text set through LoggableContext during the call still wins
     * over this value.
     */
    String info() default "";
}
