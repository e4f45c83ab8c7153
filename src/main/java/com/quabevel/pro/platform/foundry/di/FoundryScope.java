/*
 * Guice binding annotation that keys this platform's bindings apart from other platforms' bindings
 * of the same types. Runtime retention lets Guice read it.
 */
package com.quabevel.pro.platform.foundry.di;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@BindingAnnotation
@Target({ ElementType.METHOD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface FoundryScope {
}
