package com.quabevel.pro.platform.redshift.core.query.execution.reader.interval;

import java.sql.SQLException;

/**
 * A representation of SQL Standard's {@code DAY TO SECOND} interval type.
 */
public class RedshiftIntervalDayToSecond extends RedshiftInterval {
    /**
     * Create {@code RedshiftIntervalDayToSecond}.
     *
     * @param value A string representing the interval.
     * @throws SQLException thrown when the value contains year-month parts.
     */
    public RedshiftIntervalDayToSecond(String value) throws SQLException {
        super(value);

        // The parent constructor parses every part of the value first, so year-month parts are
        // rejected only afterwards. A value with any nonzero year or month fails here.
        if (getYears() != 0 || getMonths() != 0) {
            throw new SQLException("Invalid value for Interval Day To Second. Value cannot contain year-month parts.");
        }
    }
}
