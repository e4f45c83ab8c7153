/*
 * Shared stateless check that a value is present; its type is Object, so the one instance fits any
 * schema's validator list.
 */
package com.quabevel.pro.preference.core.service.value.validation;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Refuses a missing or blank value.
 */
public final class RequiredValueValidator implements PreferenceValueValidator<Object> {

    public static final RequiredValueValidator VALIDATOR = new RequiredValueValidator();

    private RequiredValueValidator() {
    }

    @Override
    public Optional<String> validate(@Nullable Object value) {
        // Blank means empty or only whitespace after toString, so "  " fails while 0 or false
        // pass.
        return value == null || value.toString().isBlank()
                ? Optional.of("A value is required")
                : Optional.empty();
    }
}
