/*
 * Normalizes input values so that a blank string is treated the same as an absent one.
 */
package com.quabevel.pro.common.utils;

import javax.annotation.Nullable;

public final class ValueUtils {

    private ValueUtils() {
    }

    /**
     * Text as users typed it is trimmed, and text with nothing left counts as no value (null).
     * Other values come back unchanged.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T> T normalizeValue(@Nullable T value) {
        if (value instanceof String text) {
            String trimmed = text.trim();
            // The unchecked cast holds because T was just shown to be a String; for example "  a "
            // gives "a", and "   " gives null.
            return trimmed.isEmpty() ? null : (T) trimmed;
        }
        return value;
    }
}
