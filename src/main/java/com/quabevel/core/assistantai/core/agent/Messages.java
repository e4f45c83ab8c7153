package com.quabevel.core.assistantai.core.agent;

/**
 * User-facing wording for the database agent tools.
 *
 * <p>The plain-English text shown in the tool narrative and in the activity log under an answer.
 * It is written for a person reading the transcript rather than for the model. Internal connection
 * ids are never part of it.
 */
public final class Messages {

  /** Phase identifiers reported through {@code ToolContext#phase}. */
  public static final String PHASE_CONNECTING = "connecting";

  /**
   * Each id pairs with the _TITLE constant of the same name. ExecuteSqlTool passes both to
   * ctx.phase and to its PhasePlan steps, so changing an id changes both.
   */
  public static final String PHASE_EXECUTING = "executing";
  public static final String PHASE_FORMATTING = "formatting";
  public static final String PHASE_READING_SCHEMA = "reading";
  public static final String PHASE_SEARCHING = "searching";

  /** Step titles shown in the live UI while the work runs. */
  public static final String PHASE_CONNECTING_TITLE = "Finding the connection";

  public static final String PHASE_EXECUTING_TITLE = "Running the query";
  public static final String PHASE_FORMATTING_TITLE = "Preparing the results";
  public static final String PHASE_READING_SCHEMA_TITLE = "Reading the schema";
  public static final String PHASE_SEARCHING_TITLE = "Searching the documentation";

  /** {@code list_connections}: what it asks for and what it answers with. */
  public static final String DESCRIBE_LIST_CONNECTIONS = "Listing database connections";

  public static final String CONNECTIONS_LISTED = "Database connections";

  private Messages() {
    // constants only
  }

  /** {@code execute_sql}: its short gloss in the tool narrative. */
  public static String describeSql(String connectionName, int queryCount) {
    // Only exactly 1 reads as singular. Zero falls through to the plural, for example "Running 0
    // queries on x".
    if (queryCount == 1) {
      return "Running a query on %s".formatted(connectionName);
    }
    return "Running %d queries on %s".formatted(queryCount, connectionName);
  }

  /** {@code get_database_schema}: what it asks for. */
  public static String describeSchema(String connectionName) {
    return "Reading the schema of %s".formatted(connectionName);
  }

  /** {@code search_documentation}. */
  public static String describeDocumentationSearch(String query) {
    // The query is inserted verbatim between single quotes. A quote inside it is not escaped.
    return "Searching the documentation for '%s'".formatted(query);
  }

  /** Web search. */
  public static String describeWebSearch(String query) {
    return "Searching the web for '%s'".formatted(query);
  }

  /** Page fetch. */
  public static String describeWebFetch(String url) {
    return "Reading %s".formatted(url);
  }

  /** Activity-log line: the connection a query was resolved to. */
  public static String logConnectionResolved(String connectionName, String platform) {
    return "Using %s (%s)".formatted(connectionName, platform);
  }

  /** Activity-log line: how many queries a step is about to send. */
  public static String logQueriesSent(int queryCount) {
    // As in describeSql, only 1 is singular, so 0 gives "Sent 0 queries".
    return queryCount == 1 ? "Sent 1 query" : "Sent %d queries".formatted(queryCount);
  }

  /** Activity-log line: how much a query returned. */
  public static String logRowsReturned(long totalRows, int maxRows) {
    // Truncation is mentioned only when the total is strictly above maxRows. For example, 250 with
    // 100 gives "250 rows returned, showing the first 100", and exactly 100 reads as a plain
    // count.
    if (totalRows > maxRows) {
      return "%d rows returned, showing the first %d".formatted(totalRows, maxRows);
    }
    return "%d rows returned".formatted(totalRows);
  }

  /** Activity-log line: the run is paused waiting on the user. */
  public static String logAwaitingApproval(String connectionName) {
    return "Waiting for your approval to run against %s".formatted(connectionName);
  }

  /** Activity-log line for a documentation search. */
  public static String logMatchesFound(int matches) {
    // Zero matches use the plural: "0 matches found".
    return matches == 1 ? "1 match found" : "%d matches found".formatted(matches);
  }

  /** Human-readable title for a tool result. */
  public static String connectionNotFound(String connectionName) {
    // A short title only. ExecuteSqlTool pairs it with a longer text that tells the model how to
    // recover.
    return "Connection '%s' not found".formatted(connectionName);
  }

  public static String databaseSchema(String connectionName) {
    return "Schema of %s".formatted(connectionName);
  }

  public static String sqlExecuted(String connectionName) {
    return "Ran SQL on %s".formatted(connectionName);
  }

  public static String documentationSearched(String query) {
    return "Documentation for '%s'".formatted(query);
  }

  public static String webSearched(String query) {
    return "Web search for '%s'".formatted(query);
  }

  public static String pageFetched(String page) {
    return "Read %s".formatted(page);
  }
}
