/*
 * Checks that Redshift interval text is parsed into its fields, and that the year-to-month and
 * day-to-second variants refuse parts outside their range.
 */
package com.quabevel.pro.platform.redshift.core.query.execution.reader.interval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class RedshiftIntervalTest {

    @Test
    void intervalTextIsReadIntoItsParts() throws SQLException {
        // 04:05:06.5 splits into 4 hours, 5 minutes, 6 whole seconds and 500,000 microseconds; the
        // days keep their own sign.
        var interval = new RedshiftInterval("1 year 2 mons -3 days 04:05:06.5");
        assertEquals(1, interval.getYears());
        assertEquals(2, interval.getMonths());
        assertEquals(-3, interval.getDays());
        assertEquals(4, interval.getHours());
        assertEquals(6, interval.getWholeSeconds());
        assertEquals(500_000, interval.getMicroSeconds());
        // A leading minus on the time makes the minutes negative.
        assertEquals(-1, new RedshiftInterval("-00:01:00").getMinutes());
        // An unknown unit throws SQLException.
        assertThrows(SQLException.class, () -> new RedshiftInterval("3 fortnights"));
    }

    @Test
    void standardIntervalTypesRejectTheOtherHalf() throws SQLException {
        // Fourteen months stay 14 and are not carried over into a year.
        assertEquals(14, new RedshiftIntervalYearToMonth("14 mons").getMonths());
        // A day part is refused by the year-to-month variant.
        assertThrows(SQLException.class, () -> new RedshiftIntervalYearToMonth("1 year 1 day"));
        assertEquals(2, new RedshiftIntervalDayToSecond("2 days 00:00:01").getDays());
        // A month part is refused by the day-to-second variant.
        assertThrows(SQLException.class, () -> new RedshiftIntervalDayToSecond("1 mon 00:00:01"));
    }
}
