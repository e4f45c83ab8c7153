/*
 * Both checks compare the value by equals with the MAX or MIN constants of LocalDateTime,
 * LocalDate and OffsetDateTime; any other value, null included, gives false.
 */
package com.quabevel.pro.scriptexecutor.infrastructure.transformers.stream.arrow.value.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * Recognises the values drivers use for 'infinity' and '-infinity' dates and timestamps, which no Arrow
 * date or timestamp can hold.
 */
public final class ArrowValueUtil {

    private ArrowValueUtil() {
    }

    public static boolean isArrowInfinity(final Object value) {
        return LocalDateTime.MAX.equals(value) || LocalDate.MAX.equals(value) || OffsetDateTime.MAX.equals(value);
    }

    public static boolean isArrowNegativeInfinity(final Object value) {
        return LocalDateTime.MIN.equals(value) || LocalDate.MIN.equals(value) || OffsetDateTime.MIN.equals(value);
    }
}
