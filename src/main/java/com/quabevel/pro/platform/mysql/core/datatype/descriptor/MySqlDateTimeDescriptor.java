/*
 * Translates MySQL date format strings into Java date/time patterns and publishes the terms and
 * sample formats it supports. datePatterns and dateTimePatterns share one translator that yields
 * at most one pattern, while zonedDateTimePatterns yields none. The translator scans the format
 * once, maps each two-character specifier through TERMS, and gathers literal text into a run. That
 * run is flushed, quoted if it holds letters, before each translated term and at the end. Any
 * specifier listed as untranslatable empties the whole result.
 */
package com.quabevel.pro.platform.mysql.core.datatype.descriptor;

import static com.quabevel.pro.platform.commonapi.capabilities.DefinitionType.DATE;
import static com.quabevel.pro.platform.commonapi.capabilities.DefinitionType.TIMESTAMP;

import com.quabevel.pro.platform.commonapi.capabilities.PlatformDateTimeExample;
import com.quabevel.pro.platform.commonapi.capabilities.PlatformDateTimeTerm;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformDateTimeDescriptor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MySQL date/time format terms and their translation to Java date/time patterns.
 */
public class MySqlDateTimeDescriptor implements PlatformDateTimeDescriptor {

    /**
     * Sample MySQL formats, each paired with a rendered value and the definition type it produces,
     * e.g. "%Y-%m-%d %H:%i:%s" renders as "2026-04-22 08:00:00" and is a TIMESTAMP.
     */
    public static final List<PlatformDateTimeExample> EXAMPLES =
        List.of(new PlatformDateTimeExample("%Y-%m-%d", List.of("2026-04-22"), DATE),
            new PlatformDateTimeExample("%d/%m/%Y", List.of("22/04/2026"), DATE),
            new PlatformDateTimeExample("%W, %M %e, %Y", List.of("Wednesday, April 22, 2026"), DATE),
            new PlatformDateTimeExample("%Y-%m-%d %H:%i:%s", List.of("2026-04-22 08:00:00"), TIMESTAMP),
            new PlatformDateTimeExample("%Y-%m-%d %h:%i:%s %p", List.of("2026-04-22 08:00:00 AM"), TIMESTAMP),
            new PlatformDateTimeExample("%Y-%m-%d %H:%i:%s.%f",
            List.of("2026-04-22 08:00:00.123456"),
            TIMESTAMP));
    private static final Map<String, String> TERMS = Map.ofEntries(Map.entry("%Y", "uuuu"),
        Map.entry("%y", "uu"),
        Map.entry("%M", "MMMM"),
        Map.entry("%b", "MMM"),
        Map.entry("%m", "MM"),
        Map.entry("%c", "M"),
        Map.entry("%d", "dd"),
        Map.entry("%e", "d"),
        Map.entry("%j", "DDD"),
        Map.entry("%W", "EEEE"),
        Map.entry("%a", "EEE"),
        Map.entry("%H", "HH"),
        Map.entry("%k", "H"),
        Map.entry("%h", "hh"),
        Map.entry("%I", "hh"),
        Map.entry("%l", "h"),
        Map.entry("%p", "a"),
        Map.entry("%i", "mm"),
        Map.entry("%s", "ss"),
        Map.entry("%S", "ss"),
        Map.entry("%f", "SSSSSS"),
        Map.entry("%T", "HH:mm:ss"),
        Map.entry("%r", "hh:mm:ss a"));
    /**
     * MySQL terms that cannot be expressed as a Java date-time pattern: day-of-month suffix,
     * numeric weekday, week numbers and week-based years, and the escaped percent sign.
     */
    private static final Set<String> JAVA_UNTRANSLATABLE_TERMS =
        Set.of("%D", "%w", "%%", "%U", "%u", "%V", "%v", "%X", "%x");

    private static final char JAVA_PATTERN_QUOTE = '\'';
    /**
     * A specifier is always '%' plus exactly one character.
     */
    private static final int SPECIFIER_LENGTH = 2;

    /**
     * %D and %w are listed as supported here but are also untranslatable, so any format that uses
     * them yields no Java pattern.
     */
    @Nonnull
    @Override
    public List<PlatformDateTimeTerm> supportedDateTimeTerms() {
        return List.of(new PlatformDateTimeTerm("%Y", "Year, four digits", DATE),
            new PlatformDateTimeTerm("%y", "Year, two digits", DATE),
            new PlatformDateTimeTerm("%M", "Month name (January..December)", DATE),
            new PlatformDateTimeTerm("%b", "Abbreviated month name (Jan..Dec)", DATE),
            new PlatformDateTimeTerm("%m", "Month, numeric with leading zero (00..12)", DATE),
            new PlatformDateTimeTerm("%c", "Month, numeric without leading zero (0..12)", DATE),
            new PlatformDateTimeTerm("%d", "Day of month, numeric with leading zero (00..31)", DATE),
            new PlatformDateTimeTerm("%e", "Day of month, numeric without leading zero (0..31)", DATE),
            new PlatformDateTimeTerm("%D", "Day of month with English suffix (0th, 1st, 2nd, …)", DATE),
            new PlatformDateTimeTerm("%j", "Day of year (001..366)", DATE),
            new PlatformDateTimeTerm("%W", "Weekday name (Sunday..Saturday)", DATE),
            new PlatformDateTimeTerm("%a", "Abbreviated weekday name (Sun..Sat)", DATE),
            new PlatformDateTimeTerm("%w", "Day of the week, numeric (0=Sunday..6=Saturday)", DATE),
            new PlatformDateTimeTerm("%H", "Hour, 24-hour clock with leading zero (00..23)", TIMESTAMP),
            new PlatformDateTimeTerm("%k", "Hour, 24-hour clock without leading zero (0..23)", TIMESTAMP),
            new PlatformDateTimeTerm("%h", "Hour, 12-hour clock with leading zero (01..12)", TIMESTAMP),
            new PlatformDateTimeTerm("%I", "Hour, 12-hour clock with leading zero (01..12)", TIMESTAMP),
            new PlatformDateTimeTerm("%l", "Hour, 12-hour clock without leading zero (1..12)", TIMESTAMP),
            new PlatformDateTimeTerm("%p", "AM or PM", TIMESTAMP),
            new PlatformDateTimeTerm("%i", "Minutes (00..59)", TIMESTAMP),
            new PlatformDateTimeTerm("%s", "Seconds (00..59)", TIMESTAMP),
            new PlatformDateTimeTerm("%S", "Seconds (00..59)", TIMESTAMP),
            new PlatformDateTimeTerm("%f", "Microseconds (000000..999999)", TIMESTAMP),
            new PlatformDateTimeTerm("%T", "Time, 24-hour (hh:mm:ss)", TIMESTAMP),
            new PlatformDateTimeTerm("%r", "Time, 12-hour (hh:mm:ss followed by AM or PM)", TIMESTAMP));
    }

    /**
     * Dates and date-times go through the same translation, so a time specifier in a date format
     * still appears in the result.
     */
    @Nonnull
    @Override
    public Set<String> datePatterns(@Nullable String pattern) {
        return toJavaPatterns(pattern);
    }

    @Nonnull
    @Override
    public Set<String> dateTimePatterns(@Nullable String pattern) {
        return toJavaPatterns(pattern);
    }

    @Nonnull
    @Override
    public Set<String> zonedDateTimePatterns(@Nullable String pattern) {
        // None of the translated terms carry a zone or offset, so no zoned patterns are produced.
        return Set.of();
    }

    /**
     * Translate MySQL specifiers to Java pattern syntax. Literal letters are single-quoted, literal
     * text with no letters is left bare, and any unrepresentable term yields no patterns.
     */
    private static Set<String> toJavaPatterns(@Nullable String format) {
        // Null, empty or whitespace-only formats produce no patterns instead of an empty pattern.
        if (format == null || format.isBlank()) {
            return Set.of();
        }

        var java = new StringBuilder();
        // Literal characters wait here so that adjacent literals are quoted together as one run.
        var literalRun = new StringBuilder();
        var position = 0;
        while (position < format.length()) {
            var currentCharacter = format.charAt(position);
            // A '%' that is the last character has no specifier letter after it, so it is kept as
            // a literal, e.g. "%Y%" becomes "uuuu%".
            if (currentCharacter != '%' || position + 1 == format.length()) {
                literalRun.append(currentCharacter);
                position++;
                continue;
            }
            // Safe to take two characters because the check above guarantees at least one more
            // character follows the '%'.
            var term = format.substring(position, position + SPECIFIER_LENGTH);
            // One untranslatable term discards the whole format, e.g. "%D %M" returns an empty
            // set, not a partial pattern.
            if (JAVA_UNTRANSLATABLE_TERMS.contains(term)) {
                return Set.of();
            }
            var translated = TERMS.get(term);
            if (translated == null) {
                // An unknown specifier is treated as the literal character that follows the '%'.
                literalRun.append(term.charAt(1));
            } else {
                // The pending literal text must be written before the translated term to keep the
                // original order.
                flushLiteralRun(java, literalRun);
                java.append(translated);
            }
            position += 2;
        }
        // Writes out any literal text left after the last specifier, e.g. the " h" in "%H h".
        flushLiteralRun(java, literalRun);
        // A successful translation always yields exactly one pattern.
        return Set.of(java.toString());
    }

    /**
     * Empties literalRun into java as Java literal text; does nothing when the run is empty.
     */
    private static void flushLiteralRun(final StringBuilder java, final StringBuilder literalRun) {
        if (literalRun.isEmpty()) {
            return;
        }
        // Single quotes are doubled because in Java patterns "''" stands for one quote, both
        // inside and outside quoted text.
        var run = literalRun.toString().replace("'", "''");
        literalRun.setLength(0);
        // Letters would be read as pattern letters, so only runs containing one are quoted, e.g.
        // "T" becomes "'T'" while "-" or ", " stays bare.
        if (run.chars().anyMatch(Character::isLetter)) {
            java.append(JAVA_PATTERN_QUOTE).append(run).append(JAVA_PATTERN_QUOTE);
        } else {
            java.append(run);
        }
    }
}
