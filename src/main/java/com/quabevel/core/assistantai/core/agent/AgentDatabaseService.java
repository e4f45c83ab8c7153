package com.quabevel.core.assistantai.core.agent;

import com.quabevel.core.assistantai.core.context.model.MetadataNode;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

/**
 * Database access for the agent tools.
 *
 * <p>It lets the agent inspect connection metadata and run SQL against a named connection.
 */
public interface AgentDatabaseService {

  /** Lightweight connection entry returned by list_connections. */
  record ConnectionEntry(String id, String name, String platform) {}

  /** Lightweight column descriptor returned in query results. */
  record Column(String name, String type) {}

  /** Result from executing one or more SQL statements. */
  record QueryResult(
      @Nullable List<Column> columns,
      @Nullable List<List<String>> rows,
      int rowsAffected,
      int totalRows,
      boolean truncated) {}

  /**
   * Every connection the agent can see, as id, name and platform.
   */
  List<ConnectionEntry> listConnections();

  /**
   * Empty when no connection has that name. Callers then stop before asking for confirmation or
   * running anything.
   */
  Optional<String> findConnectionIdByName(String connectionName);

  /**
   * Decides once for the whole batch. ExecuteSqlTool asks the user a single time per call, not
   * once per query.
   */
  boolean requiresConfirmation(String connectionId, List<String> queries);

  /**
   * isAborted lets a long batch stop when the tool call is aborted. ExecuteSqlTool pairs each
   * result with the query at the same index.
   */
  List<QueryResult> executeQueries(
      String connectionId, List<String> queries, BooleanSupplier isAborted);

  MetadataNode getDatabaseSchema(String connectionId);
}
