/*
 * A sealed interface whose permitted types are the nested records, so a switch over them can be
 * exhaustive. Pending and Failed carry the Shape of the block they stand for. Query and Kpi give
 * their rows as string cells in column order.
 */
package com.quabevel.team.semantic.api;

import java.util.List;

import javax.annotation.Nullable;

/** One block of a semantic-layer answer: a query result, a KPI, a conclusion, or one still pending or failed. */
public sealed interface AnalyticalBlock {

    String id();

    record Query(String id, List<Column> columns, List<List<String>> rows, Statistics statistics)
            implements AnalyticalBlock {}

    record Kpi(String id, List<Column> columns, List<List<String>> rows) implements AnalyticalBlock {}

    record Conclusion(String id, @Nullable String headline, @Nullable String subtext, @Nullable String body)
            implements AnalyticalBlock {}

    record Pending(String id, Shape shape, State state) implements AnalyticalBlock {}

    record Failed(String id, Shape shape, @Nullable String message) implements AnalyticalBlock {}

    /**
     * The name and type of one result column, both held as text.
     */
    record Column(String name, String type) {}

    /** Negative counts mean unknown. */
    record Statistics(long totalRows, long durationMs, boolean truncated) {}

    enum Shape {
        QUERY,
        KPI,
        CONCLUSION
    }

    enum State {
        PLANNED,
        RUNNING,
        ANSWERED,
        FAILED
    }
}
