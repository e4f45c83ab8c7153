/*
 * Parses a server-printed interval into signed year, month, day, hour, minute, whole-second and
 * microsecond fields, each left at zero when absent. The constructor cuts out the first
 * clock-style part, then walks the remaining number-unit pairs. Stray text, a second clock part or
 * an unknown unit raises SQLException.
 */
package com.quabevel.pro.platform.redshift.core.query.execution.reader.interval;

import java.sql.SQLException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

/**
 * An interval value as the server prints it, for example {@code 1 year 2 mons 3 days 04:05:06.5} or
 * {@code -3 days -00:00:01}. Units may be written in full or abbreviated, singular or plural.
 */
@Getter
public class RedshiftInterval {
    private static final Pattern UNIT = Pattern.compile("([+-]?\\d+(?:\\.\\d+)?)\\s*([a-z]+)");
    private static final Pattern TIME = Pattern.compile("([+-])?(\\d+):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,6}))?)?");
    private static final int MICROS_DIGITS = 6;

    private int years;
    private int months;
    private int days;
    private int hours;
    private int minutes;
    private int wholeSeconds;
    private int microSeconds;

    public RedshiftInterval(String value) throws SQLException {
        if (value == null || value.isBlank()) {
            throw invalid(value);
        }
        String rest = value.trim().toLowerCase(Locale.ENGLISH);
        Matcher time = TIME.matcher(rest);
        if (time.find()) {
            readTime(time);
            // The clock text is removed so that the trailing-text check does not reject it. In '1
            // year 2 mons 3 days 04:05:06.5', only '1 year 2 mons 3 days ' remains.
            rest = rest.substring(0, time.start()) + rest.substring(time.end());
        }
        Matcher unit = UNIT.matcher(rest);
        int end = 0;
        while (unit.find()) {
            // A gap that holds other text, as in '1 year x 2 days', fails. '1year' passes because
            // the unit may follow the number directly.
            if (!rest.substring(end, unit.start()).isBlank()) {
                throw invalid(value);
            }
            readUnit(unit.group(1), unit.group(2), value);
            end = unit.end();
        }
        if (!rest.substring(end).isBlank()) {
            throw invalid(value);
        }
    }

    private void readTime(Matcher time) {
        // A leading minus applies to every clock field, so '-00:00:01' gives seconds -1. Fractions
        // are right-padded to six digits, so '.5' becomes 500000 micros.
        int sign = "-".equals(time.group(1)) ? -1 : 1;
        hours = sign * Integer.parseInt(time.group(2));
        minutes = sign * Integer.parseInt(time.group(3));
        wholeSeconds = time.group(4) == null ? 0 : sign * Integer.parseInt(time.group(4));
        microSeconds = time.group(5) == null ? 0
                : sign * Integer.parseInt((time.group(5) + "00000").substring(0, MICROS_DIGITS));
    }

    private void readUnit(String number, String unit, String value) throws SQLException {
        // Only seconds may carry a fraction, so '1.5 days' fails. A number too large for int
        // surfaces as NumberFormatException from parseInt.
        if (!unit.startsWith("sec") && number.contains(".")) {
            throw invalid(value);
        }
        // Units match by prefix, with 'mon' tested before 'min': 'mons' sets months, 'mins' sets
        // minutes, and a bare 'm' reaches the error.
        if (unit.startsWith("y")) {
            years = Integer.parseInt(number);
        } else if (unit.startsWith("mon")) {
            months = Integer.parseInt(number);
        } else if (unit.startsWith("d")) {
            days = Integer.parseInt(number);
        } else if (unit.startsWith("h")) {
            hours = Integer.parseInt(number);
        } else if (unit.startsWith("min")) {
            minutes = Integer.parseInt(number);
        } else if (unit.startsWith("s")) {
            // '-1.5 sec' gives -1 whole seconds and -500000 micros. A seconds unit replaces any
            // seconds that the clock part set.
            double seconds = Double.parseDouble(number);
            wholeSeconds = (int) seconds;
            microSeconds = (int) Math.round((seconds - wholeSeconds) * 1_000_000);
        } else {
            throw invalid(value);
        }
    }

    private static SQLException invalid(String value) {
        return new SQLException("Invalid interval value: " + value);
    }
}
