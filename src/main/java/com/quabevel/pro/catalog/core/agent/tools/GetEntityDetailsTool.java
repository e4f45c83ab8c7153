/*
 * Lets the agent read one catalog entity by project-relative path as get_entity_details. execute
 * asks AgentCatalogService.getEntityDetails for the entity and, if requested, its content. It
 * renders the metadata as YAML, followed by an optional content section. The definition offers
 * PERSONAL and SHARED workspaces when supported, and adds the read-only PROJECT_HUB only when the
 * config also supports it.
 */
package com.quabevel.pro.catalog.core.agent.tools;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolOutputFormat;
import com.quabevel.core.assistantai.agentv2.api.ToolParameters;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.pro.catalog.core.agent.CatalogWorkspaceConfig;
import com.quabevel.pro.catalog.core.agent.services.AgentCatalogService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GetEntityDetailsTool implements Tool {

    public static final String GET_ENTITY_DETAILS_TOOL_NAME = "get_entity_details";

    private final AgentCatalogService catalogService;
    private final CatalogWorkspaceConfig config;

    public GetEntityDetailsTool(final AgentCatalogService catalogService, final CatalogWorkspaceConfig config) {
        this.catalogService = catalogService;
        this.config = config;
    }

    @Override
    public String name() {
        return GET_ENTITY_DETAILS_TOOL_NAME;
    }

    @Override
    public ToolDefinition definition() {
        ToolParameters params = ToolDefinition.parametersBuilder();
        if (config.supportsWorkspaces()) {
            // PROJECT_HUB joins the enum only with project-hub support, though the description
            // text below mentions it in every case.
            List<String> workspaces = config.supportsProjectHub()
                    ? List.of("PERSONAL", "SHARED", "PROJECT_HUB")
                    : List.of("PERSONAL", "SHARED");
            params.requiredEnum("workspace",
                    "Workspace: PERSONAL, SHARED, or PROJECT_HUB (read-only, published packages)", workspaces);
        }
        return ToolDefinition.of(name(),
                "Get detailed information about a catalog entity by its path within a project. " +
                        "Returns entity metadata and optionally its SQL/CSL content. " +
                        "PROJECT_HUB is read-only: published packages addressed by package name; " +
                        "browsing always reflects the latest published version.",
                params
                        .required("projectPath", ToolDefinition.Type.STRING,
                                "Project path (e.g. /DataOps), or package name for PROJECT_HUB")
                        .required("path", ToolDefinition.Type.STRING,
                                "Entity path relative to project root (e.g. /analytics/monthly_report)")
                        .optional("includeContent", ToolDefinition.Type.BOOLEAN,
                                "Whether to include SQL/CSL content. Defaults to true.")
                        .build()
        );
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(Map<String, Object> args) {
        return Messages.describeDetails(Tool.getString(args, "path").orElse(""));
    }

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
        // Without a workspace argument the lookup uses PERSONAL; includeContent defaults to true,
        // so content is requested unless the caller sets it to false.
        var workspace = Tool.getString(args, "workspace").orElse("PERSONAL");
        var projectPath = Tool.requireString(args, "projectPath");
        var path = Tool.requireString(args, "path");
        boolean includeContent = Tool.getBoolean(args, "includeContent").orElse(true);

        var entityDetails = catalogService.getEntityDetails(workspace, projectPath, path, includeContent, config).orElse(null);

        // A missing entity is ordinary output rather than an error, naming the full address, such
        // as "Entity not found: PERSONAL:/DataOps/analytics/monthly_report".
        if (entityDetails == null) {
            return ToolResult.output(Messages.details(path), "Entity not found: " + workspace + ":" + projectPath + path);
        }

        var entity = entityDetails.entity();
        // The map keeps insertion order, so the YAML shows name, type, optional folderType,
        // workspace, fqn, then optional description.
        var metaMap = new LinkedHashMap<String, Object>();
        metaMap.put("name", entity.name());
        // type is written even when entityType is null, unlike folderType and description, which
        // are added only when present.
        metaMap.put("type", entity.entityType());
        if (entity.folderType() != null) {
            metaMap.put("folderType", entity.folderType());
        }
        metaMap.put("workspace", entity.workspace());
        // A missing fqn is rebuilt from the arguments, e.g. SHARED, /DataOps and /x/y give
        // SHARED:/DataOps/x/y.
        metaMap.put("fqn", entity.fqn() != null ? entity.fqn() : workspace + ":" + projectPath + path);
        // Blank descriptions are dropped as well as null ones, so whitespace-only text is not
        // emitted.
        if (entity.description() != null && !entity.description().isBlank()) {
            metaMap.put("description", entity.description());
        }

        var yaml = ToolOutputFormat.yaml(metaMap);
        List<String> sections = new ArrayList<>();
        sections.add(yaml);

        // The content section depends on what the service returned, not directly on
        // includeContent; null content leaves only the YAML block.
        if (entityDetails.content() != null) {
            sections.add("--- content ---");
            sections.add(entityDetails.content());
        }

        // The sections go out as a list: the YAML first, then the "--- content ---" separator and
        // the raw content when present.
        return ToolResult.output(Messages.details(path), sections);
    }
}
