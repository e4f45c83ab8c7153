/*
 * Bundles the database tools into a single skill named "database" and gives each bundled tool an
 * ALLOW permission rule. The constructor builds the tool list and the instruction text side by
 * side. The connection and schema section always comes first. The documentation section is added
 * only when documentation search is enabled. The query execution section always closes the text.
 * The skill and the rules are built once, and id, skills and permissionRules return the stored
 * values unchanged.
 */
package com.quabevel.core.assistantai.core.agent.database;

import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;
import com.quabevel.core.assistantai.agentv2.api.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre-wired database plugin. Owns the database tools and their instructions ({@code
 * list_connections}, {@code get_database_schema}, optionally {@code search_documentation}, and
 * {@code execute_sql}) as a single, self-contained unit.
 *
 * <p>Instantiate via {@link DatabasePluginFactory#create(boolean)}.
 */
public class DatabasePlugin implements com.quabevel.core.assistantai.api.agent.DatabasePlugin {

  /**
   * Holds exactly one skill, built in the constructor. Because it is a List.of result, it cannot
   * be modified.
   */
  private final List<SkillDefinition> skills;
  /**
   * Holds one rule per tool in the skill, in the same order as the tools. Each rule has an empty
   * list as its second argument.
   */
  private final List<PermissionRule> permissionRules;

  /**
   * Package-private so that instances come from DatabasePluginFactory. searchDocumentationTool is
   * always passed in, but it is used only when documentationSearchEnabled is true.
   */
  DatabasePlugin(
      ListConnectionsTool listConnectionsTool,
      GetDatabaseSchemaTool getDatabaseSchemaTool,
      SearchDocumentationTool searchDocumentationTool,
      ExecuteSqlTool executeSqlTool,
      boolean documentationSearchEnabled) {

    // Uses a mutable ArrayList because the constructor appends tools to it later. The list always
    // starts with the connection-listing tool and the schema tool.
    var tools = new ArrayList<Tool>(List.of(listConnectionsTool, getDatabaseSchemaTool));

    // The two placeholders are filled in order: the first names the tool to call when no
    // connection is known, and the second names the schema tool. These are literal strings, so
    // they must be kept equal to those tools' names.
    var instructions =
        CONNECTION_AND_SCHEMA_INSTRUCTIONS.formatted("list_connections", "get_database_schema");

    // When the flag is false, neither the tool list nor the instructions mention
    // search_documentation, and no permission rule is created for it. For example, false gives
    // three tools and three rules, while true gives four of each.
    if (documentationSearchEnabled) {
      tools.add(searchDocumentationTool);
      instructions +=
          PLATFORM_DOCUMENTATION_INSTRUCTIONS.formatted(
              "search_documentation", "search_documentation");
    }

    // The SQL tool is always added last. Its instruction section takes the name from the tool's
    // own constant, which name() also returns, so the two cannot drift apart.
    tools.add(executeSqlTool);
    instructions +=
        QUERY_EXECUTION_INSTRUCTIONS.formatted(ExecuteSqlTool.EXECUTE_SQL_TOOL_NAME);

    // The skill id "database" matches the value returned by id().
    var builder =
        SkillDefinition.builder("database")
            .description(
                "Explore available database connections, inspect schemas,"
                    + " search platform documentation, and run queries")
            .instructions(instructions);

    // Registers each tool as executable, in list order. It must run after every conditional add so
    // that the skill sees the final list.
    tools.forEach(builder::executable);
    this.skills = List.of(builder.build());

    // Derived from the same list as the skill, so a tool gets an ALLOW rule only if the skill
    // contains it.
    this.permissionRules =
        tools.stream()
            .map(t -> new PermissionRule(t.name(), List.of(), PermissionRule.PermissionType.ALLOW))
            .toList();
  }

  @Override
  public String id() {
    return "database";
  }

  @Override
  public List<SkillDefinition> skills() {
    return skills;
  }

  @Override
  public List<PermissionRule> permissionRules() {
    return permissionRules;
  }

  /**
   * Filled in with String.formatted. Any literal percent sign added to this text must be written
   * as %% or the call will fail.
   */
  private static final String CONNECTION_AND_SCHEMA_INSTRUCTIONS =
      """
      ## Database

      ### Connection resolution
      - Use the most recently mentioned connection name from conversation context
      - If no connection is known, call `%s` first to discover available connections
      - Never expose or reference internal connection IDs — use names only

      ### Before writing SQL
      - Call `%s` to understand available schemas, tables, and columns
      - Respect any filters already applied to the connection
      - Base every query only on the schemas, tables, and columns returned — never invent or assume object names
      - Write SQL in the dialect of the connection's platform rather than guessing
      - If a filter needs a specific column value you don't know (an exact category label, status, or spelling), first run a `SELECT DISTINCT` query to find the real value, then use it in the final query
      - Return the complete result set — only add a `LIMIT` when the user asks for a specific number of rows (e.g. "top 5", "first 10"); never add one just to keep the output short, the display is capped automatically
      - When the question implies an ordering ("ranked", "highest first", "most/least …"), add an `ORDER BY` on that measure
      - Select exactly the columns the question asks for, in the order and output format it states (e.g. a single JSON object column when it asks for one) — do not add extra or intermediate helper columns

      """;

  /**
   * Both placeholders receive the same tool name.
   */
  private static final String PLATFORM_DOCUMENTATION_INSTRUCTIONS =
      """
      ### Platform documentation
      - Call `%s` to look up platform-specific functions, syntax, or behaviour
      - Use this instead of web search when the query is about a specific database platform
      - Always prefer `%s` over guessing platform-specific details or web search usage

      """;

  /**
   * Has a single placeholder, which takes the SQL tool's name. The chart_type values in the table
   * are also listed in that tool's own parameter description.
   */
  private static final String QUERY_EXECUTION_INSTRUCTIONS =
      """
      ### Think before you query
      - Restate what is being asked and the expected result shape (grouped rows / ranked list / time series / single value)
      - Confirm the tables and joins needed, and that the GROUP BY granularity matches the question ("by category" ≠ "by subcategory"; "monthly" ≠ "weekly")
      - Confirm each selected measure is the right concept for the ask (e.g. revenue ≠ sales amount ≠ profit) and the aggregation is correct (sum vs count vs average)
      - Check every stated constraint is present: date range, filters, top-N, ordering direction
      - If a query fails, read the database error and fix the specific problem — never resend the same SQL unchanged

      ### Answering data questions
      - Answer a question about the data by calling `%s` — run the query, do not just show the SQL
      - If the available schema cannot answer the question, say so plainly and explain what is missing — do not fabricate a query
      - This tool is for reading data. If fulfilling the request would modify data, schema, or permissions
        (INSERT/UPDATE/DELETE, DDL, GRANT/REVOKE, CALL, …), do not run it — present the SQL as a code block
        and let the user execute it themselves, unless they explicitly ask you to run it
      - Present the result in the form that fits the question's intent, via the `chart_type` argument:

      | The user asks for                                            | chart_type                |
      |--------------------------------------------------------------|---------------------------|
      | a trend, a change over time, or a date/time dimension        | `line` (or `area`)        |
      | a comparison, a top N, or a breakdown by a few categories    | `bar` (or `horizontalBar`)|
      | a share, a proportion, or a percentage of a whole            | `pie` (or `donut`)        |
      | the rows themselves, a lookup, a detail list, many columns   | omit — a table is shown   |
      | a single number ("how many", "what's the total")             | omit — state it in prose  |

      - A `chart_type` is only honoured when the result can actually be charted; otherwise a table is shown
      - Make the user aware which connection the query ran against — state the connection name (never the internal ID)
        at the start of your answer, before presenting the result
      - Never describe the table or chart back to the user — it is rendered for them; add only the insight

      """;
}
