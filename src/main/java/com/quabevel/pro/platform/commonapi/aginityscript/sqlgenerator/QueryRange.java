/*
 * Locates a user query inside a generated statement as a half-open pair of offsets.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

/** Where the user's query stands in a generated statement: [start, end) offsets, so errors can point into it. */
public record QueryRange(int start, int end) {

    /** The first occurrence of the query in the statement; the whole statement when it is not in it. */
    public static QueryRange of(String statement, String query) {
        // For the statement "CREATE TABLE x AS SELECT 1" and the query "SELECT 1", indexOf gives
        // 18, so the range is [18, 26). A query that is not found gives [0, length).
        int start = statement.indexOf(query);
        return start < 0 ? new QueryRange(0, statement.length()) : new QueryRange(start, start + query.length());
    }
}
