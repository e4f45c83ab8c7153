/*
 * Public API of the query history, working on representation types rather than model rows. It
 * records entries singly or in a batch and counts them by status. It lists them whole, per
 * execution, by page or from a start time, and it reports the databases used or one entry's log.
 * It can also clear everything.
 */
package com.quabevel.pro.queryhistory.api;

import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.api.representation.QueryDatabaseResponseRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryExecutionLogRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryResponseRepresentation;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/** The queries users ran, one entry per statement of an execution. */
public interface QueryHistoryService {

    void save(QueryHistoryRepresentation history);

    void saveAll(List<QueryHistoryRepresentation> items);

    long numberOfQueries(Set<ExecutionStatus> statuses);

    QueryHistoryResponseRepresentation all();

    QueryHistoryResponseRepresentation all(String executionId);

    /**
     * Paged listing of the entries with one of these statuses: at most limit of them, skipping the
     * first offset.
     */
    QueryHistoryResponseRepresentation all(Set<ExecutionStatus> statuses, int limit, long offset);

    QueryHistoryResponseRepresentation allFrom(Set<ExecutionStatus> statuses, Instant fromTimestamp);

    /** The connections and databases the current user's queries ran on, most recently used first. */
    QueryDatabaseResponseRepresentation newestUniqueDatabases(Set<ExecutionStatus> statuses);

    /**
     * Empty when no entry has this execution id and index.
     */
    Optional<QueryExecutionLogRepresentation> findQueryExecutionLog(String executionId, int executionIndex);

    void removeAll();
}
