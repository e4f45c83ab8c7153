/*
 * Exposes an agent tool that resolves a connection name to an id through AgentDatabaseService and
 * returns that connection's indexed schema serialized as YAML. definition() advertises a single
 * required connectionName argument. overview() builds a summary and a two-step plan before the
 * call runs, and execute() reports the same two phases in the same order. An unknown name does not
 * throw: the result lists the available connections as CSV so the caller can retry with a valid
 * name.
 */
package com.quabevel.core.assistantai.core.agent.database;

import com.quabevel.core.assistantai.agentv2.api.PhasePlan;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.core.agent.AgentDatabaseService;
import com.quabevel.core.assistantai.core.agent.Messages;
import com.quabevel.core.assistantai.core.context.model.MetadataNode;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.google.inject.Inject;

import java.util.List;
import java.util.Map;

/**
 * Returns the schema of a named connection.
 */
public class GetDatabaseSchemaTool implements Tool {

    /**
     * Returned by name(), which definition() also calls, so the registered name and the advertised
     * definition cannot drift apart.
     */
    public static final String GET_DATABASE_SCHEMA = "get_database_schema";
    /**
     * One injected service handles the name lookup, the fallback connection listing and the schema
     * retrieval.
     */
    private final AgentDatabaseService databaseService;

    @Inject
    public GetDatabaseSchemaTool(final AgentDatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public String name() {
        return GET_DATABASE_SCHEMA;
    }

    @Override
    public ToolDefinition definition() {
        // The description warns callers that results come from the metadata index with the user's
        // connection filter applied, so a schema missing here is not proof that it is missing from
        // the database.
        return ToolDefinition.of(name(),
            "Retrieve the database schema for a named connection — schemas, tables, and columns. "
                + "Reads the catalog's metadata index, not the live database, and applies the user's "
                + "active connection filter automatically, so schemas or tables that are new, not yet "
                + "indexed or filtered out can be missing; if an expected schema is absent, check it with "
                + "a read-only query on information_schema. Call this before writing SQL to understand "
                + "available objects.",
            ToolDefinition.parametersBuilder()
                .required("connectionName", ToolDefinition.Type.STRING, "Name of the database connection")
                .build());
    }

    @Override
    public ToolCallOverview overview(final Map<String, Object> args) {
        return ToolCallOverview.of(describe(args), plan(args));
    }

    private String describe(final Map<String, Object> args) {
        // Falls back to "the database" when connectionName is absent, so an overview can still be
        // built from incomplete arguments even though execute requires the value.
        return Messages.describeSchema(Tool.getString(args, "connectionName").orElse("the database"));
    }

    /**
     * The step keys "connecting" and "reading" must match the keys execute passes to ctx.phase,
     * and in the same order, or the reported progress will not line up with this plan.
     */
    private PhasePlan plan(final Map<String, Object> args) {
        return PhasePlan.of(
            new PhasePlan.Step("connecting", "Finding the connection", 1),
            new PhasePlan.Step("reading", "Reading the schema", 9)
        );
    }

    @Override
    public ToolResult execute(final Map<String, Object> args, final ToolContext ctx) {
        final String connectionName = Tool.requireString(args, "connectionName");

        ctx.phase("connecting", "Finding the connection");
        // The Optional is unwrapped to null so that a miss can take the early-return branch below.
        final String connectionId = databaseService.findConnectionIdByName(connectionName).orElse(null);
        if (connectionId == null) {
            // The full connection list is fetched only on a miss and is sent back as the not-found
            // message, a header line and the CSV list.
            final List<AgentDatabaseService.ConnectionEntry> connections = databaseService.listConnections();
            return ToolResult.output(Messages.connectionNotFound(connectionName), List.of(
                "Connection '%s' not found.".formatted(connectionName),
                "Available connections:",
                ToolOutputFormat.csv(connections)
            ));
        }

        ctx.phase("reading", "Reading the schema");
        // The schema is fetched outside the try, so failures in getDatabaseSchema propagate as
        // they are; only failures while building the YAML output are wrapped.
        final MetadataNode schema = databaseService.getDatabaseSchema(connectionId);
        try {
            return ToolResult.output(Messages.databaseSchema(connectionName), ToolOutputFormat.yaml(schema));
        } catch (Exception e) {
            // Any exception from serialization is rethrown as a runtime exception with the
            // original kept as its cause.
            throw new QuabevelRuntimeException("Failed to serialize database schema", e);
        }
    }
}
