/*
 * The three outcomes stored for each statement, which the history listings and counts filter on.
 */
package com.quabevel.pro.queryhistory.api.representation;

/** How a statement's run ended. */
public enum ExecutionStatus {
    SUCCESS,
    FAILED,
    ABORTED
}
