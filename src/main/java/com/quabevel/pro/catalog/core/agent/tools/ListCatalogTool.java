/*
 * Exposes catalog browsing to an agent as the list_catalog tool. definition() builds the argument
 * schema from the workspace config, and overview() and execute() read the same three arguments
 * with the same defaults, so progress text and results name one location. execute() asks
 * AgentCatalogService for the entities at that location and returns either a plain "No items
 * found" text or a CSV table.
 */
package com.quabevel.pro.catalog.core.agent.tools;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.pro.catalog.core.agent.CatalogWorkspaceConfig;
import com.quabevel.pro.catalog.core.agent.services.AgentCatalogService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ListCatalogTool implements Tool {

  public static final String LIST_CATALOG_TOOL_NAME = "list_catalog";

  private final AgentCatalogService catalogService;
  private final CatalogWorkspaceConfig config;

  public ListCatalogTool(AgentCatalogService catalogService, CatalogWorkspaceConfig config) {
    this.catalogService = Objects.requireNonNull(catalogService);
    this.config = config;
  }

  @Override
  public String name() {
    return LIST_CATALOG_TOOL_NAME;
  }

  @Override
  public ToolDefinition definition() {
    // When workspaces are unsupported, the schema has no workspace argument at all, so calls then
    // rely on the PERSONAL default applied in describe and execute.
    if (config.supportsWorkspaces()) {
      List<String> workspaces =
          config.supportsProjectHub()
              ? List.of("PERSONAL", "SHARED", "PROJECT_HUB")
              : List.of("PERSONAL", "SHARED");
      return ToolDefinition.of(
          name(),
          "List catalog items at a given location. Omit projectPath to list all top-level projects"
              + " in the workspace. Omit path to list the project root contents."
              + " PROJECT_HUB is read-only: published packages addressed by package name;"
              + " browsing always reflects the latest published version.",
          ToolDefinition.parametersBuilder()
              .requiredEnum(
                  "workspace",
                  "Workspace: PERSONAL, SHARED, or PROJECT_HUB (read-only, published packages)",
                  workspaces)
              .optional(
                  "projectPath",
                  ToolDefinition.Type.STRING,
                  "Project path (e.g. /DataOps), or package name for PROJECT_HUB."
                      + " Omit to list workspace root projects.")
              .optional(
                  "path",
                  ToolDefinition.Type.STRING,
                  "Path within the project to list (e.g. /analytics). Omit to list project root.")
              .build());
    }

    return ToolDefinition.of(
        name(),
        "List catalog items at a given location. Omit projectPath to list all top-level projects"
            + " in the catalog. Omit path to list the project root contents.",
        ToolDefinition.parametersBuilder()
            .optional(
                "projectPath",
                ToolDefinition.Type.STRING,
                "Project path (e.g. /DataOps). Omit to list catalog root projects.")
            .optional(
                "path",
                ToolDefinition.Type.STRING,
                "Path within the project to list (e.g. /analytics). Omit to list project root.")
            .build());
  }

  @Override
  public ToolCallOverview overview(Map<String, Object> args) {
    return ToolCallOverview.of(describe(args));
  }

  /**
   * Uses the same defaults as execute, so the in-progress sentence names the location that execute
   * will actually list.
   */
  private String describe(Map<String, Object> args) {
    return Messages.describeList(
        location(
            Tool.getString(args, "workspace").orElse("PERSONAL"),
            Tool.getString(args, "projectPath").orElse(null),
            Tool.getString(args, "path").orElse(null)));
  }

  @Override
  public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
    String workspace = Tool.getString(args, "workspace").orElse("PERSONAL");
    String projectPath = Tool.getString(args, "projectPath").orElse(null);
    String path = Tool.getString(args, "path").orElse(null);

    // Absent projectPath and path are passed on as null; the tool description presents these as
    // the workspace root and the project root.
    List<AgentCatalogService.CatalogEntity> entities =
        catalogService.listEntities(workspace, projectPath, path, config);

    String location = location(workspace, projectPath, path);
    if (entities.isEmpty()) {
      // An empty result returns a text message instead of a CSV holding only a header row.
      return ToolResult.output(Messages.listed(location), "No items found at " + location);
    }

    List<Map<String, String>> rows =
        entities.stream()
            .map(
                e -> {
                  // LinkedHashMap keeps the insertion order of the keys, which matches the column
                  // order passed to the CSV formatter below.
                  Map<String, String> row = new LinkedHashMap<>();
                  row.put("name", e.name());
                  row.put("type", e.entityType());
                  // Null folderType and fqn become empty strings, so every row fills all four
                  // columns.
                  row.put("folderType", e.folderType() != null ? e.folderType() : "");
                  row.put("fqn", e.fqn() != null ? e.fqn() : "");
                  return row;
                })
            .toList();
    return ToolResult.output(
        Messages.listed(location),
        ToolOutputFormat.csv(rows, "name", "type", "folderType", "fqn"));
  }

  /**
   * Examples: ("SHARED", "/DataOps", "/analytics") gives "SHARED:/DataOps/analytics", and
   * ("PERSONAL", null, "/x") gives "PERSONAL root". When projectPath is null, path is ignored.
   */
  private static String location(String workspace, String projectPath, String path) {
    if (projectPath == null) {
      return workspace + " root";
    }
    // The path is appended with no separator, so the result reads correctly only when path starts
    // with a slash, as in the schema example.
    return workspace + ":" + projectPath + (path != null ? path : "");
  }
}
