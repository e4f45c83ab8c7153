/*
 * Guice binding annotation that keys the MySQL-specific bindings. It is kept at runtime and can be
 * placed on provider methods and injected parameters.
 */
package com.quabevel.pro.platform.mysql.di;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
@BindingAnnotation
public @interface MySqlScope {
}
