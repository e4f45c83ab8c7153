/*
 * Runs a list of SQL statements against a connection that is looked up by name. Each result
 * becomes text that the model reads back and, in some cases, a display block. execute first
 * resolves the connection. If the service reports that confirmation is needed, it asks the user
 * for permission. It then runs all the queries in one service call, which can be aborted through
 * the context, and formats each result in order. The phases it reports follow the three steps that
 * plan announces in advance. All blocks are collected in one list that formatResult fills, and
 * they are returned under "analyticalBlocks".
 */
package com.quabevel.core.assistantai.core.agent.database;

import com.quabevel.core.assistantai.agentv2.api.ChartType;
import com.quabevel.core.assistantai.agentv2.api.PermissionResult;
import com.quabevel.core.assistantai.agentv2.api.PhasePlan;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
import com.quabevel.core.assistantai.core.agent.Messages;
import com.quabevel.core.assistantai.core.rendering.BlockSpec;
import com.quabevel.core.assistantai.infrastructure.rendering.DataRow;
import com.quabevel.core.assistantai.infrastructure.rendering.DataTable;
import com.quabevel.core.assistantai.infrastructure.rendering.MarkdownDataBlockRenderer;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.id.api.IdGenerator;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Executes SQL queries against a named database connection and presents the result.
 *
 * <p>A single-cell result renders inline. Other result sets become blocks, charted or tabled
 * according to {@code chart_type}.
 */
public class ExecuteSqlTool implements Tool {

  /**
   * The plugin uses this constant in its instructions, so the prompt text and the registered name
   * always match.
   */
  public static final String EXECUTE_SQL_TOOL_NAME = "execute_sql";

  /** Rows shown to the user; the full row count is still reported. */
  private static final int MAX_ROWS = 100;

  /** A chart needs data to draw, so a single row is rendered as a table instead. */
  private static final int MIN_CHARTABLE_ROWS = 2;

  /**
   * The service both resolves names to ids and runs the SQL. The model only ever sees names, never
   * ids.
   */
  private final AgentDatabaseService databaseService;
  /**
   * Supplies the short id that links a block to its markdown table.
   */
  private final IdGenerator idGenerator;

  @Inject
  public ExecuteSqlTool(AgentDatabaseService databaseService, IdGenerator idGenerator) {
    this.databaseService = databaseService;
    this.idGenerator = idGenerator;
  }

  @Override
  public String name() {
    return EXECUTE_SQL_TOOL_NAME;
  }

  @Override
  public ToolDefinition definition() {
    // The description includes MAX_ROWS, so the cap the model reads about is the same one the
    // display applies.
    return ToolDefinition.of(
        name(),
        "Execute one or more SQL queries against a named database connection and present the"
            + " result. Pass chart_type to render the result as a chart; omit it to render a"
            + " table. Write each query for the complete logical result set — do NOT add a LIMIT"
            + " clause unless the user asks for a specific number of rows (e.g. \"top 5\")."
            + " Only the first " + MAX_ROWS + " rows are shown to the user, but the full row"
            + " count is reported back to you (totalRows/dataTruncated), so the query still runs in"
            + " full — never limit it just to fit the display.",
        ToolDefinition.parametersBuilder()
            .required(
                "connectionName", ToolDefinition.Type.STRING, "Name of the database connection to use")
            .requiredArray(
                "queries", "SQL queries to execute in order", ToolDefinition.Type.STRING)
            .optionalEnum(
                "chart_type",
                "How the result is charted. Bar: bar, horizontalBar, stackedBar,"
                    + " horizontalStackedBar, waterfall. Line: line, stackedLine, area, smoothLine,"
                    + " stepLine. Proportional: pie, donut, pieRose. Correlation: scatter, bubble."
                    + " Distribution: boxplot. Financial: candlestick. Hierarchical: treemap."
                    + " Most types need one label column and one numeric column. Three need a"
                    + " specific shape and draw nothing useful without it — select the columns in"
                    + " this order: bubble needs three numeric columns (x, y, size); candlestick"
                    + " needs four (open, close, low, high); boxplot needs several rows per label"
                    + " to have a distribution to summarize.",
                ChartType.valueList())
            .build());
  }

  /**
   * Built from the raw arguments before anything runs, so it never touches the database.
   */
  @Override
  public ToolCallOverview overview(Map<String, Object> args) {
    return ToolCallOverview.of(describe(args), plan(args));
  }

  private String describe(Map<String, Object> args) {
    // Falls back to "the database" when no name is given. Missing queries count as one, which
    // gives the singular wording. For example, three queries on "sales" read as "Running 3 queries
    // on sales".
    String connectionName = Tool.getString(args, "connectionName").orElse("the database");
    int queryCount = Tool.getStringList(args, "queries").map(List::size).orElse(1);
    return Messages.describeSql(connectionName, queryCount);
  }

  private PhasePlan plan(Map<String, Object> args) {
    // The three steps use the same phase ids and titles, in the same order, that execute reports
    // through ctx.phase.
    return PhasePlan.of(
        new PhasePlan.Step(Messages.PHASE_CONNECTING, Messages.PHASE_CONNECTING_TITLE, 1),
        new PhasePlan.Step(Messages.PHASE_EXECUTING, Messages.PHASE_EXECUTING_TITLE, 8),
        new PhasePlan.Step(Messages.PHASE_FORMATTING, Messages.PHASE_FORMATTING_TITLE, 1));
  }

  @Override
  public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
    // Arguments are checked before any phase is reported. A missing or empty queries list throws
    // an exception instead of returning a result.
    String connectionName = Tool.requireString(args, "connectionName");
    List<String> queries =
        Tool.getStringList(args, "queries")
            .filter(list -> !list.isEmpty())
            .orElseThrow(() -> new QuabevelRuntimeException("Required argument 'queries' is missing or empty"));
    ChartType chartType = Tool.getString(args, "chart_type").map(ChartType::fromValue).orElse(null);

    ctx.phase(Messages.PHASE_CONNECTING, Messages.PHASE_CONNECTING_TITLE);
    String connectionId = databaseService.findConnectionIdByName(connectionName).orElse(null);
    // An unknown name is returned as ordinary output rather than an error, so the model can call
    // list_connections and retry. No SQL is sent in this case.
    if (connectionId == null) {
      return ToolResult.output(
          Messages.connectionNotFound(connectionName),
          "Connection '%s' not found. Call list_connections to see available connections."
              .formatted(connectionName));
    }

    // A single query is shown to the user verbatim; several are summarised by count, for example
    // "3 queries". The log line comes before the prompt so the activity log shows the wait. Only
    // DENY stops the run; any other answer proceeds.
    if (databaseService.requiresConfirmation(connectionId, queries)) {
      String summary = queries.size() == 1 ? queries.getFirst() : queries.size() + " queries";
      ctx.log(Messages.logAwaitingApproval(connectionName));
      if (ctx.askForPermission("Execute SQL against '%s': %s".formatted(connectionName, summary))
          == PermissionResult.DENY) {
        return ToolResult.denied();
      }
    }

    ctx.phase(Messages.PHASE_EXECUTING, Messages.PHASE_EXECUTING_TITLE);
    ctx.log(Messages.logQueriesSent(queries.size()));
    // Passes ctx::isAborted as a supplier rather than a value, so the service can check for
    // cancellation while the queries run.
    List<AgentDatabaseService.QueryResult> results =
        databaseService.executeQueries(connectionId, queries, ctx::isAborted);

    ctx.phase(Messages.PHASE_FORMATTING, Messages.PHASE_FORMATTING_TITLE);
    // Logs a row count only for results that have columns. For example, 250 rows logs "250 rows
    // returned, showing the first 100".
    results.stream()
        .filter(result -> result.columns() != null)
        .forEach(r -> ctx.log(Messages.logRowsReturned(r.totalRows(), MAX_ROWS)));

    var blocks = new ArrayList<Map<String, Object>>();
    var said = new ArrayList<String>(results.size());
    String title = Messages.sqlExecuted(connectionName);
    // Pairs result i with query i. A result without a matching query gets empty SQL in its block.
    for (int at = 0; at < results.size(); at++) {
      String sql = at < queries.size() ? queries.get(at) : "";
      said.add(formatResult(results.get(at), new Described(title, sql, chartType), blocks));
    }

    // The model reads the per-result texts joined by newlines. The metadata carries an
    // unmodifiable copy of the blocks and the connection name, never its id.
    return ToolResult.output(
        title,
        String.join("\n", said),
        Map.of("analyticalBlocks", List.copyOf(blocks), "connection", connectionName));
  }

  /** What a result block is built from: its title, its SQL and the requested chart. */
  private record Described(String title, String sql, @Nullable ChartType chartType) {}

  /**
   * Produces what the model reads back for this result, and records the block when there is one.
   * A single cell is returned inline without a block.
   */
  private String formatResult(
      AgentDatabaseService.QueryResult result, Described described, List<Map<String, Object>> blocks) {
    // Null columns mean the statement returned no result set, so only the affected-row count is
    // reported and no block is added.
    if (result.columns() == null) {
      return "rows_affected: " + result.rowsAffected();
    }
    // For example, a column "count" with a single row ["42"] gives "**count:** 42". No block or id
    // is created, and chart_type is ignored.
    if (isScalar(result)) {
      return "**%s:** %s"
          .formatted(result.columns().getFirst().name(), result.rows().getFirst().getFirst());
    }

    var columns =
        result.columns().stream().map(c -> new DataRow.Column(c.name(), c.type())).toList();
    // The same id goes into both the block and the table header below, which is what ties the two
    // together.
    String id = idGenerator.generateShort();
    // The block carries how to draw it under "chart".
    var block = new LinkedHashMap<String, Object>();
    block.put("kind", "query");
    block.put("id", id);
    block.put("title", described.title());
    block.put("summary", "");
    block.put("sql", described.sql());
    ChartType chartType = described.chartType();
    // A chart is drawn only if a chart type was requested and the rows are chartable. Otherwise
    // the view is GRID and the "chart" key is left out entirely.
    boolean drawn = chartType != null && isChartable(result, columns);
    block.put("view", drawn ? "CHART" : "GRID");
    if (drawn) {
      block.put("chart", Map.of("type", chartType.value()));
    }
    blocks.add(block);

    // The header reuses the block id. The table gets the rows exactly as the service returned
    // them, and the footer states the full count.
    var header = new DataRow.DataHeader(id, columns, BlockSpec.QUERY);
    return MarkdownDataBlockRenderer.render(DataTable.of(header, result.rows(), footerOf(result)));
  }

  /** One column and one row: the answer itself, read inline. */
  private static boolean isScalar(AgentDatabaseService.QueryResult result) {
    // The result must have exactly one column and exactly one row. Two rows of one column still
    // become a table.
    return result.columns().size() == 1 && result.rows().size() == 1;
  }

  /**
   * Whether the rows can be drawn. A chart is only honoured when there is something to plot — rows
   * to plot, and a numeric column to plot against.
   */
  private static boolean isChartable(
      AgentDatabaseService.QueryResult result, List<DataRow.Column> columns) {
    // For example, one row gives a table, five rows with only text columns give a table, and five
    // rows with at least one numeric column give a chart.
    return result.rows().size() >= MIN_CHARTABLE_ROWS
        && columns.stream().anyMatch(DataRow.Column::isNumeric);
  }

  private static DataRow.DataFooter footerOf(AgentDatabaseService.QueryResult result) {
    // totalRows is widened to long to fit the footer. The truncated flag comes straight from the
    // service, and the middle argument is null.
    return new DataRow.DataFooter((long) result.totalRows(), null, result.truncated());
  }
}
