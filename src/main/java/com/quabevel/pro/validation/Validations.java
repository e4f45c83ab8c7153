/*
 * Static helpers that test a value and throw ValidationException on failure; the value-returning
 * checks route through check, so the null, blank and empty variants differ only in their
 * predicate. The private constructor keeps the class from being instantiated.
 */
package com.quabevel.pro.validation;

import jakarta.validation.ConstraintViolation;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Argument checks that throw ValidationException with the given message. Each check returns the
 * checked value, so it can be used inline.
 */
public final class Validations {

    private Validations() {
    }

    /**
     * The predicate sees the value as given, nulls included, so it must handle null itself.
     */
    public static <T> T check(final Predicate<T> condition, final T value, final String message) {
        if (!condition.test(value)) {
            throw new ValidationException(message);
        }
        return value;
    }

    /**
     * Takes a Supplier so the message is built only when the check fails.
     */
    public static void checkTrue(final boolean condition, final Supplier<String> message) {
        if (!condition) {
            throw new ValidationException(message.get());
        }
    }

    public static void checkFalse(final boolean condition, final String message) {
        if (condition) {
            throw new ValidationException(message);
        }
    }

    public static <T> T checkNonNull(final T value) {
        return checkNonNull(value, "Value must be provided");
    }

    public static <T> T checkNonNull(final T value, final String message) {
        return check(v -> v != null, value, message);
    }

    public static String checkNonBlank(final String value) {
        return checkNonBlank(value, "Value must not be blank");
    }

    public static String checkNonBlank(final String value, final String message) {
        // Blank means empty or whitespace only per String.isBlank, so "  " fails just like null.
        return check(v -> v != null && !v.isBlank(), value, message);
    }

    public static <T extends Collection<?>> T checkNonEmpty(final T value, final String message) {
        // Null fails like an empty collection; the concrete collection type comes back unchanged
        // for chaining.
        return check(v -> v != null && !v.isEmpty(), value, message);
    }

    public static <T> T checkOptional(final Optional<T> value, final String message) {
        // An empty Optional fails; a present one is unwrapped to its value.
        return value.orElseThrow(() -> new ValidationException(message));
    }

    /** The value must be the name of one of the enum's constants, in the same case. */
    public static <E extends Enum<E>> E checkEnum(final String value, final Class<E> enumClass) {
        // Matches by exact constant name, so for an enum {ADMIN, USER} both "admin" and null fail
        // with a message listing [ADMIN, USER].
        return Arrays.stream(enumClass.getEnumConstants())
                .filter(constant -> constant.name().equals(value))
                .findFirst()
                .orElseThrow(() -> new ValidationException("'%s' is not one of %s"
                        .formatted(value, Arrays.toString(enumClass.getEnumConstants()))));
    }

    /** Fails with all the violations' messages when there is any. */
    public static <T> void checkConstraints(final Set<ConstraintViolation<T>> violations) {
        if (!violations.isEmpty()) {
            // Messages are sorted and joined with "; ", so the same violations give the same text
            // whatever the set's order, e.g. "a; b".
            throw new ValidationException(violations.stream()
                    .map(ConstraintViolation::getMessage)
                    .sorted()
                    .collect(Collectors.joining("; ")));
        }
    }
}
