package com.quabevel.pro.preference.core.service.value.validation;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Checks a value before it is stored. A null value means the stored value is removed.
 */
public interface PreferenceValueValidator<T> {

    /**
     * The error message, or empty when the value is acceptable.
     */
    Optional<String> validate(@Nullable T value);
}
