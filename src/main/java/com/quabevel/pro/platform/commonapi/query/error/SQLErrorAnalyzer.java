/*
 * Contract for mapping a database error message to a position in the query text, given how much
 * text was added in front of that query.
 */
package com.quabevel.pro.platform.commonapi.query.error;

import java.util.Optional;

/**
 * Finds where in a query the database reported an error.
 */
public interface SQLErrorAnalyzer {

    /**
     * The offset in {@code query} the error message points at, if it names one.
     */
    Optional<Integer> getErrorPosition(String errorMessage, String query, QueryShift shift);

    /**
     * How the text that ran differs from the query the position is wanted for: lines and characters that were
     * added in front of it.
     */
    record QueryShift(int lineShift, int positionShift) {
        /**
         * No added lines or characters, for a query that ran exactly as written.
         */
        public static final QueryShift NONE = new QueryShift(0, 0);
    }
}
