/*
 * Only the log of one statement, with the execution id and index that identify it.
 */
package com.quabevel.pro.queryhistory.api.representation;

public record QueryExecutionLogRepresentation(String executionId, int executionIndex, String executionLog) {
}
