/*
 * JDBI SqlObject implementation of HistoryRepository over the query_history table. Rows come back
 * through constructor mappers for the QueryHistory and QueryDatabase records, so selected column
 * names must match their components, with snake_case mapped to camelCase, for example last_used to
 * lastUsed. Both inserts share one statement, whose parameters are bound from the record
 * accessors.
 */
package com.quabevel.pro.queryhistory.infrastructure.persistence;

import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.queryhistory.core.model.HistoryRepository;
import com.quabevel.pro.queryhistory.core.model.QueryDatabase;
import com.quabevel.pro.queryhistory.core.model.QueryHistory;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.customizer.BindMethods;
import org.jdbi.v3.sqlobject.statement.SqlBatch;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** An empty status set matches no entry. */
@RegisterConstructorMapper(QueryHistory.class)
@RegisterConstructorMapper(QueryDatabase.class)
public interface JdbiHistoryRepository extends HistoryRepository {

    String INSERT = "INSERT INTO query_history (user_id, execution_id, execution_index, connection_id, database_name,"
                    + " query_text, status, start_timestamp, execution_log) VALUES (:userId, :executionId,"
                    + " :executionIndex, :connectionId, :databaseName, :queryText, :status, :startTimestamp,"
                    + " :executionLog)";

    @Override
    @SqlUpdate(INSERT)
    void save(@BindMethods QueryHistory history);

    @Override
    @SqlBatch(INSERT)
    void saveAll(@BindMethods List<QueryHistory> items);

    /**
     * With an empty set, NULL_STRING renders the list as null. status IN (null) is never true, so
     * the count is 0.
     */
    @Override
    @SqlQuery("SELECT COUNT(*) FROM query_history WHERE status IN (<statuses>)")
    long numberOfQueries(@BindList(value = "statuses", onEmpty = BindList.EmptyHandling.NULL_STRING) Set<ExecutionStatus> statuses);

    /**
     * Ordering by execution_index after the timestamp keeps entries that share a start time in
     * script order.
     */
    @Override
    @SqlQuery("SELECT * FROM query_history ORDER BY start_timestamp DESC, execution_index")
    List<QueryHistory> all();

    @Override
    @SqlQuery("SELECT * FROM query_history WHERE user_id = :userId AND execution_id = :executionId"
              + " ORDER BY execution_index")
    List<QueryHistory> all(String userId, String executionId);

    /**
     * LIMIT and OFFSET page over the same order as all(). Consecutive offsets give disjoint pages
     * only while the table doesn't change between calls.
     */
    @Override
    @SqlQuery("SELECT * FROM query_history WHERE status IN (<statuses>)"
              + " ORDER BY start_timestamp DESC, execution_index LIMIT :limit OFFSET :offset")
    List<QueryHistory> all(@BindList(value = "statuses", onEmpty = BindList.EmptyHandling.NULL_STRING) Set<ExecutionStatus> statuses,
                           int limit, long offset);

    /**
     * fromTimestamp is inclusive: an entry that started exactly then is returned.
     */
    @Override
    @SqlQuery("SELECT * FROM query_history WHERE status IN (<statuses>) AND start_timestamp >= :fromTimestamp"
              + " ORDER BY start_timestamp DESC, execution_index")
    List<QueryHistory> allFrom(@BindList(value = "statuses", onEmpty = BindList.EmptyHandling.NULL_STRING) Set<ExecutionStatus> statuses,
                               Instant fromTimestamp);

    /**
     * Grouping gives one row per connection and database pair, with last_used the newest start
     * among its matching entries; a null database_name forms a group of its own. For example, runs
     * on c1/sales at 10:00 and 11:00 give one row with last_used 11:00.
     */
    @Override
    @SqlQuery("SELECT connection_id, database_name, MAX(start_timestamp) AS last_used FROM query_history"
              + " WHERE user_id = :userId AND status IN (<statuses>)"
              + " GROUP BY connection_id, database_name ORDER BY last_used DESC")
    List<QueryDatabase> newestUniqueDatabases(@BindList(value = "statuses", onEmpty = BindList.EmptyHandling.NULL_STRING) Set<ExecutionStatus> statuses,
                                              String userId);

    @Override
    @SqlQuery("SELECT * FROM query_history WHERE user_id = :userId AND execution_id = :executionId"
              + " AND execution_index = :executionIndex")
    Optional<QueryHistory> find(String userId, String executionId, int executionIndex);

    /**
     * Deletes the entries of every user, not only the current one.
     */
    @Override
    @SqlUpdate("DELETE FROM query_history")
    void removeAll();
}
