/*
 * Splits each stripped version name into parts and compares them pairwise through compareParts.
 * compareVersions is public for callers that hold bare strings.
 */
package com.quabevel.pro.catalog.core.service.projecthub;

import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;

import java.util.Comparator;
import java.util.regex.Pattern;

/** Orders published versions oldest first by their names, so that "1.10" comes after "1.9". */
public class PublishedProjectVersionComparator implements Comparator<PublishedProjectVersion> {

    /**
     * Dots, dashes, plus signs and underscores all separate parts, so "1-2" and "1_2" compare
     * equal.
     */
    private static final Pattern SEPARATORS = Pattern.compile("[.\\-+_]");
    private static final Pattern DIGITS = Pattern.compile("\\d+");

    @Override
    public int compare(final PublishedProjectVersion first, final PublishedProjectVersion second) {
        return compareVersions(first.getVersion(), second.getVersion());
    }

    /**
     * Compares the parts between dots (and dashes) one by one: numbers by value, other parts ignoring case. A
     * version that runs out of parts first is the older one, so "1.2" comes before "1.2.1".
     */
    public static int compareVersions(final String first, final String second) {
        final String[] firstParts = SEPARATORS.split(first.strip());
        final String[] secondParts = SEPARATORS.split(second.strip());
        for (int i = 0; i < Math.min(firstParts.length, secondParts.length); i++) {
            final int result = compareParts(firstParts[i], secondParts[i]);
            if (result != 0) {
                return result;
            }
        }
        // When all shared parts are equal, the name with more parts sorts later, and equal counts
        // give 0.
        return Integer.compare(firstParts.length, secondParts.length);
    }

    private static int compareParts(final String first, final String second) {
        // A numeric part against a non-numeric one falls to case-insensitive text order, so "10"
        // sorts before "a".
        if (DIGITS.matcher(first).matches() && DIGITS.matcher(second).matches()) {
            // Compared as digit strings without leading zeros, so numbers of any length work.
            final String a = first.replaceFirst("^0+(?=\\d)", "");
            final String b = second.replaceFirst("^0+(?=\\d)", "");
            // Example: "007" and "10" become "7" and "10", and the shorter one is smaller, so 7
            // comes before 10. Equal lengths compare character by character.
            return a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b);
        }
        return first.compareToIgnoreCase(second);
    }
}
