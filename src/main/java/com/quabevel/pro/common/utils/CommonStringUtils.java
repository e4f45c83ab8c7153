/*
 * String checks, joining and ordering that accept null.
 */
package com.quabevel.pro.common.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class CommonStringUtils {

    private CommonStringUtils() {
    }

    /**
     * Null, empty and whitespace-only text is blank.
     */
    public static boolean isBlank(@Nullable CharSequence text) {
        return text == null || text.toString().isBlank();
    }

    public static boolean isNullOrEmpty(@Nullable String text) {
        // Unlike isBlank, whitespace counts as content: " " is not empty.
        return text == null || text.isEmpty();
    }

    /**
     * Joins the parts that are not blank, as they are: ("." , null, "t") gives "t" and
     * (" ", "a", "b") gives "a b".
     */
    public static String joinIfNotBlank(String separator, String... parts) {
        // Kept parts are not trimmed: (",", " a", "b") gives " a,b".
        return Arrays.stream(parts)
                .filter(part -> !isBlank(part))
                .collect(Collectors.joining(separator));
    }

    /**
     * Orders ignoring case, and text that differs only in case by its exact characters, so the
     * order is total and stable: "a" &lt; "B" &lt; "b".
     */
    public static int compareCaseInsensitiveThenSensitive(String first, String second) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(first, second);
        // Returns zero only for identical text, which keeps sorted sets from merging "A" and "a".
        return result != 0 ? result : first.compareTo(second);
    }

    @Nullable
    public static String trimIfNotNull(@Nullable String text) {
        // Keeps null as null instead of throwing.
        return text == null ? null : text.trim();
    }
}
