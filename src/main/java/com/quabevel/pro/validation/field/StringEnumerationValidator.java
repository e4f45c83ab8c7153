/*
 * Validator behind StringEnumeration: it caches the enum's constant names once in initialize and
 * tests each value against that set.
 */
package com.quabevel.pro.validation.field;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class StringEnumerationValidator implements ConstraintValidator<StringEnumeration, String> {

    /**
     * Filled in initialize, which Bean Validation calls before isValid.
     */
    private Set<String> names;

    @Override
    public void initialize(final StringEnumeration annotation) {
        names = Arrays.stream(annotation.enumClass().getEnumConstants())
                .map(Enum::name)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public boolean isValid(final String value, final ConstraintValidatorContext context) {
        // Null passes here so NotNull can decide it separately.
        return value == null || names.contains(value);
    }
}
