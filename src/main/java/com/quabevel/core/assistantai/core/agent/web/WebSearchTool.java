/*
 * Tool that runs a web search through WebSearch, optionally restricted to a single domain, and
 * returns the Markdown the search service produces. execute calls searchSite when a site argument
 * is present and search otherwise. The query labels the result in both cases.
 */
package com.quabevel.core.assistantai.core.agent.web;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.core.agent.Messages;
import com.quabevel.core.assistantai.core.model.WebSearch;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Searches the web for a query and returns a list of matching results.
 */
public class WebSearchTool implements Tool {

    public static final String WEB_SEARCH_TOOL_NAME = "web_search";
    private final WebSearch webSearch;

    @Inject
    public WebSearchTool(final WebSearch webSearch) {
        this.webSearch = webSearch;
    }

    @Override
    public String name() {
        return WEB_SEARCH_TOOL_NAME;
    }

    @Override
    public ToolDefinition definition() {
        return ToolDefinition.of(WEB_SEARCH_TOOL_NAME,
            "Search the web for information. Returns a list of relevant URLs with titles and descriptions.",
            ToolDefinition.parametersBuilder()
                .required("query", ToolDefinition.Type.STRING, "Search query")
                .optional("site", ToolDefinition.Type.STRING, "Restrict results to this domain (e.g. docs.example.com)")
                .build());
    }

    @Override
    public ToolCallOverview overview(final Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(final Map<String, Object> args) {
        // An empty fallback lets the overview be built when query is missing.
        return Messages.describeWebSearch(Tool.getString(args, "query").orElse(""));
    }

    @Override
    public ToolResult execute(final Map<String, Object> args, final ToolContext ctx) {
        final String query = Tool.requireString(args, "query");

        // orElseGet makes the unrestricted search run only when Tool.getString reports no site, so
        // each call makes exactly one request.
        final WebSearch.SearchResult result = Tool.getString(args, "site")
            .map(site -> webSearch.searchSite(query, site))
            .orElseGet(() -> webSearch.search(query));
        // The service's Markdown is returned unchanged; this tool adds no formatting or filtering
        // of its own.
        return ToolResult.output(Messages.webSearched(query), result.markdown());
    }
}
