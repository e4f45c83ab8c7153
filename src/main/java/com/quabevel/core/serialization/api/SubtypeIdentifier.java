/*
 * Marks a class with its JSON type name. Runtime retention lets SubtypeIdentifiers read the
 * annotation by reflection after a class-path scan.
 */
package com.quabevel.core.serialization.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a concrete type within its polymorphic base type, so it can be written and read back as
 * JSON under that name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SubtypeIdentifier {

    Class<?> baseType();

    String identifier();
}
