package com.quabevel.pro.queryhistory.core.model;

import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;

import java.time.Instant;

import javax.annotation.Nullable;

/** A row of the query_history table. */
public record QueryHistory(String userId,
                           String executionId,
                           int executionIndex,
                           String connectionId,
                           @Nullable String databaseName,
                           String queryText,
                           ExecutionStatus status,
                           Instant startTimestamp,
                           @Nullable String executionLog) {
}
