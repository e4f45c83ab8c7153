/*
 * Tool that maps a connection name to its database platform and runs a documentation search
 * limited to that platform. execute reads two required and two optional arguments and finds the
 * platform by scanning listConnections. It then reports a single "searching" phase, logs the match
 * count and renders each hit as a Markdown section with its score. It resolves through
 * listConnections rather than findConnectionIdByName because it needs the platform field, not an
 * id. An unknown name and an empty result set both return plain text instead of throwing.
 */
package com.quabevel.core.assistantai.core.agent.database;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
import com.quabevel.core.assistantai.core.agent.Messages;
import com.quabevel.core.assistantai.infrastructure.service.DocumentationSearch;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Searches embedded platform documentation for a given database connection.
 */
public class SearchDocumentationTool implements Tool {

    public static final String SEARCH_DOCUMENTATION = "search_documentation";
    /**
     * Used when maxResults is absent; it matches the "default: 5" in the parameter description, so
     * change both together.
     */
    private static final int DEFAULT_MAX_RESULTS = 5;
    private final AgentDatabaseService databaseService;
    private final DocumentationSearch documentationSearch;

    @Inject
    public SearchDocumentationTool(
        final AgentDatabaseService databaseService,
        final DocumentationSearch documentationSearch
    ) {
        this.databaseService = databaseService;
        this.documentationSearch = documentationSearch;
    }

    @Override
    public String name() {
        return SEARCH_DOCUMENTATION;
    }

    @Override
    public ToolDefinition definition() {
        return ToolDefinition.of(name(),
            "Search platform-specific embedded documentation for a given database connection. "
                + "Use this to find current or platform-specific information that is not available "
                + "in your training data. Results are sorted by relevance score (0–1, where 1 is exact match).",
            ToolDefinition.parametersBuilder()
                .required("connectionName", ToolDefinition.Type.STRING, "Name of the database connection")
                .required("query", ToolDefinition.Type.STRING, "Documentation search query")
                .optional("maxResults", ToolDefinition.Type.INTEGER, "Maximum number of results to return (default: 5)")
                .optional("minScore", ToolDefinition.Type.NUMBER, "Minimum relevance score 0–1 (default: 0.7)")
                .build());
    }

    @Override
    public ToolCallOverview overview(final Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(final Map<String, Object> args) {
        // Falls back to an empty query so the overview can still be built when the argument is
        // missing.
        return Messages.describeDocumentationSearch(Tool.getString(args, "query").orElse(""));
    }

    @Override
    public ToolResult execute(final Map<String, Object> args, final ToolContext ctx) {
        final String connectionName = Tool.requireString(args, "connectionName");
        final String query = Tool.requireString(args, "query");
        // The value arrives as a Long and is narrowed with intValue, which keeps only the low 32
        // bits. For example, 4294967301 becomes 5.
        final int maxResults = Tool.getInteger(args, "maxResults")
            .map(Long::intValue)
            .orElse(DEFAULT_MAX_RESULTS);
        // Any Number is accepted, so an integer 1 becomes 1.0. A non-numeric value such as the
        // string "0.8" is filtered out and treated as absent, which yields null.
        final Double minScore = Optional.ofNullable(args.get("minScore"))
            .filter(Number.class::isInstance)
            .map(v -> ((Number) v).doubleValue())
            .orElse(null);

        // Matching is exact and case-sensitive on the connection name. If two entries share a
        // name, the first in list order supplies the platform.
        final String platform = databaseService.listConnections().stream()
            .filter(c -> connectionName.equals(c.name()))
            .map(AgentDatabaseService.ConnectionEntry::platform)
            .findFirst()
            .orElse(null);
        // The not-found text points the caller to list_connections rather than embedding the list,
        // unlike GetDatabaseSchemaTool.
        if (platform == null) {
            return ToolResult.output(Messages.connectionNotFound(connectionName),
                "Connection '%s' not found. Call list_connections to see available connections."
                    .formatted(connectionName));
        }

        // The phase is reported only after the connection resolves, so a not-found call emits no
        // phase at all.
        ctx.phase("searching", "Searching the documentation");
        final List<DocumentationSearch.DocumentationSearchResult> results =
            documentationSearch.search(query, maxResults, platform, minScore);
        // The count is logged before the empty check, so a search with zero matches is logged too.
        ctx.log(Messages.logMatchesFound(results.size()));

        if (results.isEmpty()) {
            return ToolResult.output(Messages.documentationSearched(query),
                "No documentation found for query: %s (platform: %s)".formatted(query, platform));
        }

        // Each hit becomes a heading plus content, and hits are separated by a blank line. For
        // example, name "Indexes" with score 0.876 renders as "### Indexes (score: 0.88)", rounded
        // by %.2f in the default locale.
        final String formatted = results.stream()
            .map(r -> "### %s (score: %.2f)\n%s".formatted(r.documentationName(), r.score(), r.content()))
            .collect(Collectors.joining("\n\n"));

        return ToolResult.output(Messages.documentationSearched(query), formatted);
    }
}
