/*
 * Exposes catalog full-text search to the agent as the catalog_search tool. The definition
 * advertises keywords, an optional result cap and optional category filters. execute reads those
 * arguments, applies defaults, and passes them with the workspace config to
 * AgentCatalogService.search. Hits come back as YAML, while an empty hit list yields a plain
 * not-found sentence under the same label.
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

import java.util.Collections;
import java.util.Map;

public class CatalogSearchTool implements Tool {

    /**
     * Cap used when the caller omits maxResults; the definition text repeats this value as
     * "default: 20", so change both together.
     */
    private static final int DEFAULT_MAX_RESULTS = 20;

    public static final String CATALOG_SEARCH_TOOL_NAME = "catalog_search";

    private final AgentCatalogService catalogService;
    private final CatalogWorkspaceConfig config;

    public CatalogSearchTool(AgentCatalogService catalogService, CatalogWorkspaceConfig config) {
        this.catalogService = catalogService;
        this.config = config;
    }

    @Override
    public String name() {
        return CATALOG_SEARCH_TOOL_NAME;
    }

    @Override
    public ToolDefinition definition() {
        return ToolDefinition.of(name(),
                "Full-text search across the catalog. Use to locate projects, folders, or assets by name or keyword.",
                ToolDefinition.parametersBuilder()
                        .required("keywords", ToolDefinition.Type.STRING, "Space-separated keywords(Project Name, Asset Name) for full-text search")
                        .optional("maxResults", ToolDefinition.Type.INTEGER, "Maximum number of results to return (default: 20)")
                        .optionalArray("categories", "Filter by entity categories: SQL, CSL, ASSET, FOLDER, PROJECT, REGULAR_FOLDER",
                                ToolDefinition.Type.STRING)
                        .build()
        );
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(Map<String, Object> args) {
        return Messages.describeSearch(Tool.getString(args, "keywords").orElse(""));
    }

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
        final var keywords = Tool.requireString(args, "keywords");
        // The integer argument arrives as a Long and is narrowed with intValue; when omitted it
        // becomes 20.
        final int maxResults = Tool.getInteger(args, "maxResults").map(Long::intValue).orElse(DEFAULT_MAX_RESULTS);
        // Missing categories become an empty list, so the service is handed a list rather than
        // null.
        final var categories = Tool.getStringList(args, "categories").orElse(Collections.emptyList());

        var results = catalogService.search(keywords, maxResults, categories, config);

        // An empty result set is reported as ordinary output, not an error, with the keywords
        // echoed back, e.g. "No results found for: orders".
        if (results.isEmpty()) {
            return ToolResult.output(Messages.searched(keywords), "No results found for: " + keywords);
        }

        return ToolResult.output(Messages.searched(keywords), ToolOutputFormat.yaml(results));
    }
}
