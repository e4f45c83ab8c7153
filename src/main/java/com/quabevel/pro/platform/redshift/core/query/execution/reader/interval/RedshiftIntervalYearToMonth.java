package com.quabevel.pro.platform.redshift.core.query.execution.reader.interval;

import java.sql.SQLException;

/**
 * A representation of SQL Standard's {@code YEAR TO MONTH} interval type.
 */
public class RedshiftIntervalYearToMonth extends RedshiftInterval {
    /**
     * Create {@code RedshiftIntervalYearToMonth}.
     *
     * @param value A string representing the interval.
     * @throws SQLException thrown when the value contains day-time parts.
     */
    public RedshiftIntervalYearToMonth(String value) throws SQLException {
        super(value);

        // After the parent parses the value, only year and month may be nonzero. Any day, hour,
        // minute, whole-second or microsecond part rejects it.
        if (getDays() != 0 || getHours() != 0 || getMinutes() != 0 || getWholeSeconds() != 0
            || getMicroSeconds() != 0) {
            throw new SQLException("Invalid value for Interval Year To Month. "
                                   + "Value cannot contain day-time parts.");
        }
    }
}
