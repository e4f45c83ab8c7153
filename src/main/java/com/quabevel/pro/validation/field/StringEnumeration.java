/*
 * Annotation declaring a Bean Validation constraint that StringEnumerationValidator checks;
 * message, groups and payload are the three members the Bean Validation specification requires of
 * every constraint.
 */
package com.quabevel.pro.validation.field;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Bean Validation constraint: a string field must be the name of one of enumClass's constants.
 * A null value passes; combine with NotNull to require one.
 */
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = StringEnumerationValidator.class)
public @interface StringEnumeration {

    // Enum whose constant names are the only accepted strings, matched case-sensitively.
    Class<? extends Enum<?>> enumClass();

    String message() default "must be one of the allowed values";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
