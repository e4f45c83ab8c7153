/*
 * Supplies regex pieces for quoted SQL literals and a keyword-and-value pattern, then masks
 * whatever capturing groups those patterns match. Matching and cutting use two strings, so their
 * offsets have to agree.
 */
package com.quabevel.pro.platform.commonapi.query.execution.logging;

import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessorPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Building blocks of the patterns that find secrets in SQL, and the masking of what they capture.
 */
public final class CommonSqlPatterns {
    public static final String MASK = "*****";

    /** A single-quoted literal whose content is group 1; quotes inside are doubled or backslash-escaped. */
    public static final String CAPTURE_SINGLE_QUOTED_SECRET_VALUE = "'((?:[^'\\\\]|\\\\.|'')*+)'";
    /**
     * The possessive *+ never backtracks into a literal; for "a""b" the captured text is a""b.
     */
    public static final String CAPTURE_DOUBLE_QUOTED_SECRET_VALUE = "\"((?:[^\"\\\\]|\\\\.|\"\")*+)\"";
    /**
     * The non-capturing forms match a literal without marking it, since replaceCapturedGroups
     * masks every capturing group.
     */
    public static final String NO_CAPTURE_SINGLE_QUOTED_SECRET_VALUE = "'(?:[^'\\\\]|\\\\.|'')*+'";
    public static final String NO_CAPTURE_DOUBLE_QUOTED_SECRET_VALUE = "\"(?:[^\"\\\\]|\\\\.|\"\")*+\"";
    public static final String ASSIGNMENT = "\\s*+=\\s*+";

    private CommonSqlPatterns() {
    }

    /**
     * The alternatives in one group that captures nothing itself.
     */
    public static String notCapturedOr(String... alternatives) {
        return "(?:" + String.join("|", alternatives) + ")";
    }

    /**
     * The quoted value after the keyword, with or without "=", for example {@code password = 'x'}.
     */
    public static List<SqlProcessorPattern> secretKeywordPatterns(String keyword) {
        // \b keeps a keyword from matching inside a longer word such as xpassword, and
        // Pattern.quote takes it literally. For password = 'x' or PASSWORD "x", only x is
        // captured.
        return List.of(new SqlProcessorPattern(Pattern.compile(
                "\\b" + Pattern.quote(keyword) + "(?:" + ASSIGNMENT + "|\\s++)"
                        + notCapturedOr(CAPTURE_SINGLE_QUOTED_SECRET_VALUE, CAPTURE_DOUBLE_QUOTED_SECRET_VALUE),
                Pattern.CASE_INSENSITIVE)));
    }

    /**
     * The query with every captured group masked. Matching runs on {@code maskedQuery}, a copy of the query with
     * the same offsets (for example with comments blanked), so that text inside comments doesn't count.
     */
    public static String replaceCapturedGroups(String query, String maskedQuery, List<SqlProcessorPattern> patterns) {
        var ranges = new ArrayList<int[]>();
        for (SqlProcessorPattern pattern : patterns) {
            Matcher matcher = pattern.pattern().matcher(maskedQuery);
            while (matcher.find()) {
                // The single- and double-quoted alternatives are separate groups; the one that
                // didn't match has start -1 and is skipped.
                for (int group = 1; group <= matcher.groupCount(); group++) {
                    if (matcher.start(group) >= 0) {
                        ranges.add(new int[]{matcher.start(group), matcher.end(group)});
                    }
                }
            }
        }
        if (ranges.isEmpty()) {
            return query;
        }
        // Ranges from different patterns can overlap. A range ending at or before copiedTo is
        // dropped, and one that overlaps it adds a second mask. With ranges 5–10 and 8–14, the
        // output is query[0,5), two masks, then query from 14.
        ranges.sort((first, second) -> Integer.compare(first[0], second[0]));
        var result = new StringBuilder();
        int copiedTo = 0;
        for (int[] range : ranges) {
            if (range[1] <= copiedTo) {
                continue;
            }
            result.append(query, copiedTo, Math.max(copiedTo, range[0])).append(MASK);
            copiedTo = range[1];
        }
        return result.append(query, copiedTo, query.length()).toString();
    }
}
