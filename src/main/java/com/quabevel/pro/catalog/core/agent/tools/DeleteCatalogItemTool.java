/*
 * Lets the agent delete a SQL/CSL entity or a folder by project-relative path as the
 * delete_catalog_item write tool. execute passes workspace, project path, item path and config to
 * AgentCatalogService.deleteCatalogItem, together with an SMDL check callback. It then maps the
 * returned DeleteOutcome status to a tool result. A refusal is an error result, a missing item is
 * plain output, and any other status is reported as deleted.
 */
package com.quabevel.pro.catalog.core.agent.tools;

import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolParameters;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.pro.catalog.core.agent.CatalogWorkspaceConfig;
import com.quabevel.pro.catalog.core.agent.services.AgentCatalogService;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Deletes a SQL/CSL entity or folder from the catalog.
 *
 * <p><b>SMDL boundary.</b> {@code .smdl} files are not deletable through this
 * tool. A target refused by {@link SmdlFileGuard} is reported as an error,
 * steering the model to {@code delete_smdl_file}.
 */
public final class DeleteCatalogItemTool implements Tool {

    public static final String DELETE_CATALOG_ITEM_TOOL_NAME = "delete_catalog_item";

    private final AgentCatalogService catalogService;
    private final CatalogWorkspaceConfig config;

    /**
     * The service is null-checked up front; config is kept for definition and passed to each
     * delete call.
     */
    public DeleteCatalogItemTool(final AgentCatalogService catalogService,
                                 final CatalogWorkspaceConfig config) {
        this.catalogService = Objects.requireNonNull(catalogService);
        this.config = config;
    }

    @Override
    public String name() {
        return DELETE_CATALOG_ITEM_TOOL_NAME;
    }

    @Override
    public boolean writes() {
        return true;
    }

    @Override
    public ToolDefinition definition() {
        ToolParameters params = ToolDefinition.parametersBuilder();
        // The workspace parameter exists only for workspace-capable configs; without it, execute
        // defaults to PERSONAL.
        if (config.supportsWorkspaces()) {
            params.requiredEnum("workspace", "Workspace: PERSONAL or SHARED", List.of("PERSONAL", "SHARED"));
        }

        return ToolDefinition.of(name(),
                "Delete a catalog item (SQL entity, CSL entity, or folder) by its path within a project. " +
                        "Deleting a folder removes it and all its contents recursively. " +
                        "Not for .smdl files: use delete_smdl_file for those.",
                params
                        .required("projectPath", ToolDefinition.Type.STRING,
                                "Project path (e.g. /DataOps)")
                        .required("path", ToolDefinition.Type.STRING,
                                "Path of the item to delete, relative to project root (e.g. /analytics/old_query)")
                        .build()
        );
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(Map<String, Object> args) {
        return Messages.describeDelete(Tool.getString(args, "path").orElse(""));
    }

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
        // workspace falls back to PERSONAL when not supplied; projectPath and path are both
        // required arguments.
        var workspace = Tool.getString(args, "workspace").orElse("PERSONAL");
        var projectPath = Tool.requireString(args, "projectPath");
        var path = Tool.requireString(args, "path");

        // The SMDL guard is handed to deleteCatalogItem so it can check the
        // resolved target before anything is deleted.
        var outcome = catalogService.deleteCatalogItem(workspace, projectPath, path, config,
                asset -> SmdlFileGuard.refuseDelete(path, asset));
        // A refusal is returned as an error carrying the outcome's refusal text, which steers the
        // model to delete_smdl_file.
        if (outcome.status() == AgentCatalogService.DeleteOutcome.Status.REFUSED) {
            return ToolResult.error(outcome.refusal());
        }
        // A missing item is not an error; the text joins the parts, so PERSONAL, /DataOps and
        // /analytics/old_query give "Not found: PERSONAL:/DataOps/analytics/old_query".
        if (outcome.status() == AgentCatalogService.DeleteOutcome.Status.NOT_FOUND) {
            return ToolResult.output(Messages.notDeleted(path),
                    "Not found: " + workspace + ":" + projectPath + path);
        }
        // Any status other than REFUSED or NOT_FOUND reaches here and is reported as a successful
        // deletion.
        return ToolResult.output(Messages.deleted(path), "Deleted: " + workspace + ":" + projectPath + path);
    }
}
