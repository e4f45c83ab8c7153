/*
 * Agent tool with no arguments that returns the connections AgentDatabaseService reports for the
 * current user, formatted as CSV. The not-found message in SearchDocumentationTool tells callers
 * to use this tool, by its name, to find valid connection names.
 */
package com.quabevel.core.assistantai.core.agent.database;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

/**
 * Lists the database connections available to the current user.
 */
public class ListConnectionsTool implements Tool {

    /**
     * SearchDocumentationTool's not-found text spells out "list_connections" literally, so
     * changing this value means updating that text as well.
     */
    public static final String LIST_CONNECTIONS = "list_connections";
    private final AgentDatabaseService databaseService;

    @Inject
    public ListConnectionsTool(final AgentDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public String name() {
        return LIST_CONNECTIONS;
    }

    @Override
    public ToolDefinition definition() {
        // The parameter set is empty, so execute never reads args.
        return ToolDefinition.of(name(),
            "List all database connections available to the current user.",
            ToolDefinition.parametersBuilder().build());
    }

    @Override
    public ToolCallOverview overview(final Map<String, Object> args) {
        // The summary is fixed because there are no arguments to describe.
        return ToolCallOverview.of("Listing database connections");
    }

    @Override
    public ToolResult execute(final Map<String, Object> args, final ToolContext ctx) {
        final List<AgentDatabaseService.ConnectionEntry> connections = databaseService.listConnections();
        // An empty list returns a readable sentence instead of being passed to the CSV formatter,
        // and keeps the same title as the normal branch.
        if (connections.isEmpty()) {
            return ToolResult.output("Database connections", "No database connections available.");
        }

        return ToolResult.output("Database connections", ToolOutputFormat.csv(connections));
    }
}
