/*
 * Passed to getBlockExecutor as call to choose run or explain.
 */
package com.quabevel.pro.dbbrowser.api.enums;

/** What a run asks of each block: its results, or the plan the database would use for it. */
public enum QueryExecutionCall {
    RUN,
    EXPLAIN
}
