/*
 * Small text formatters for generated column definitions and for displayed numbers.
 */
package com.quabevel.pro.platform.commonapi.util;

import java.text.NumberFormat;
import java.util.Locale;

import javax.annotation.Nullable;

public final class FormatUtil {

    private FormatUtil() {
    }

    /**
     * Only NOT NULL is shown, with a leading space so it can follow a data type directly.
     */
    public static String formatNullable(boolean nullable) {
        return nullable ? "" : " NOT NULL";
    }

    /**
     * For example 1048576 becomes "1,048,576"; null stays null.
     */
    @Nullable
    public static String formatWithThousandSeparators(@Nullable Number value) {
        // The US locale fixes the separator to a comma whatever the machine's default locale is.
        // Because this is the integer instance, fractions are rounded to a whole number.
        return value == null ? null : NumberFormat.getIntegerInstance(Locale.US).format(value);
    }
}
