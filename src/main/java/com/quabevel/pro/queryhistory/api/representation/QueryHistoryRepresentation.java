package com.quabevel.pro.queryhistory.api.representation;

import java.time.Instant;

import javax.annotation.Nullable;

import lombok.Builder;

/**
 * One statement of an execution: executionIndex is its place in the execution's script, and the
 * log holds the messages of its run (for example the error).
 */
@Builder
public record QueryHistoryRepresentation(String userId,
                                         String executionId,
                                         int executionIndex,
                                         String connectionId,
                                         @Nullable String databaseName,
                                         String queryText,
                                         ExecutionStatus status,
                                         Instant startTimestamp,
                                         @Nullable String executionLog) {
}
