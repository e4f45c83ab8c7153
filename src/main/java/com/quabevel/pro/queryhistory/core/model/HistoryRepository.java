/*
 * Storage contract for QueryHistory rows. JdbiHistoryRepository implements it, and
 * QueryHistorySearchProvider reads it page by page when it builds its index documents.
 */
package com.quabevel.pro.queryhistory.core.model;

import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** Lists are ordered newest first, except the entries of one execution, which follow its script. */
public interface HistoryRepository {

    void save(QueryHistory history);

    void saveAll(List<QueryHistory> items);

    long numberOfQueries(Set<ExecutionStatus> statuses);

    List<QueryHistory> all();

    /**
     * Scoped to one user as well as one execution, unlike the status-filtered listings, which span
     * all users.
     */
    List<QueryHistory> all(String userId, String executionId);

    List<QueryHistory> all(Set<ExecutionStatus> statuses, int limit, long offset);

    List<QueryHistory> allFrom(Set<ExecutionStatus> statuses, Instant fromTimestamp);

    /**
     * Takes the user id explicitly, so the caller decides whose databases are returned.
     */
    List<QueryDatabase> newestUniqueDatabases(Set<ExecutionStatus> statuses, String userId);

    Optional<QueryHistory> find(String userId, String executionId, int executionIndex);

    void removeAll();
}
