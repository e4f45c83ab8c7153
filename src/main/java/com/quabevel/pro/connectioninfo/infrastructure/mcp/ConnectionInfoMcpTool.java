/*
 * Builds the read-only MCP tool list_connections, which takes no arguments and answers with the
 * caller's accessible connections. Guice injects the JSON mapper, the result helper and the
 * connection application service. listConnections() assembles the tool metadata and a call
 * handler. Each time the tool is called, the handler asks the service for the user's connections,
 * reduces each one to a small summary map, and wraps the list as a JSON result.
 */
package com.quabevel.pro.connectioninfo.infrastructure.mcp;

import com.quabevel.mcp.api.McpResults;
import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionInfoMcpTool {

    private final McpJsonMapper jsonMapper;
    private final McpResults results;
    private final DatabaseConnectionInfoApplicationService connectionService;

    @Inject
    public ConnectionInfoMcpTool(McpJsonMapper jsonMapper,
                                 McpResults results,
                                 DatabaseConnectionInfoApplicationService connectionService) {
        this.jsonMapper = jsonMapper;
        this.results = results;
        this.connectionService = connectionService;
    }

    public McpServerFeatures.SyncToolSpecification listConnections() {
        // An object schema with no properties declares that the tool accepts no input.
        String schema = "{ \"type\": \"object\", \"properties\": {} }";

        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("list_connections")
                        .description("List the data connections the current user can access.")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ_ONLY.annotations())
                        .build())
                .callHandler((exchange, request) -> {
                    // The request arguments are never read, so every call returns the full list
                    // from getUserConnections().
                    List<Map<String, Object>> connections = connectionService.getUserConnections().stream()
                            .map(ConnectionInfoMcpTool::toSummary)
                            .toList();
                    // The result has a single key, e.g.
                    // {"connections":[{"id":…,"name":…,"platform":…}]}.
                    return results.json(Map.of("connections", connections));
                })
                .build();
    }

    private static Map<String, Object> toSummary(ConnectionInfoRepresentation connection) {
        // LinkedHashMap keeps the id, name, platform order in the output and accepts null values,
        // which Map.of would reject.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("id", connection.getId());
        summary.put("name", connection.getName());
        summary.put("platform", connection.getPlatform());
        return summary;
    }
}
