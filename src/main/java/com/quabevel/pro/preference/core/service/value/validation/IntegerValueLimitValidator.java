/*
 * Range check for integer preferences, run by setValue after conversion. Both bounds are
 * inclusive: with min 1 and max 10, the values 1 and 10 pass while 0 and 11 fail.
 */
package com.quabevel.pro.preference.core.service.value.validation;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Refuses an integer outside [min, max]. A null value, which restores the default, passes.
 */
public class IntegerValueLimitValidator implements PreferenceValueValidator<Integer> {

    private final int min;
    private final int max;

    public IntegerValueLimitValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public Optional<String> validate(@Nullable Integer value) {
        return value != null && (value < min || value > max)
                ? Optional.of("The value must be between %d and %d".formatted(min, max))
                : Optional.empty();
    }
}
