/*
 * Lets the agent create a catalog project from a single path as the create_project write tool.
 * execute hands the path and config to AgentCatalogService.createProject. It then reports whether
 * the project was newly created or already existed, along with its name, workspace and fqn as
 * YAML. Only the definition's wording depends on workspace support; the service call is the same
 * either way.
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
import java.util.Map;
import java.util.Objects;

public final class CreateProjectTool implements Tool {

    public static final String CREATE_PROJECT_TOOL_NAME = "create_project";

    private final AgentCatalogService catalogService;
    private final CatalogWorkspaceConfig config;

    /**
     * The service is null-checked at construction; config is stored as given and first used in
     * definition.
     */
    public CreateProjectTool(final AgentCatalogService catalogService, final CatalogWorkspaceConfig config) {
        this.catalogService = Objects.requireNonNull(catalogService);
        this.config = config;
    }

    @Override
    public String name() {
        return CREATE_PROJECT_TOOL_NAME;
    }

    @Override
    public boolean writes() {
        return true;
    }

    @Override
    public ToolDefinition definition() {
        // With workspace support the text promises a PERSONAL project; no workspace argument is
        // offered in either case, so the workspace is left to the service.
        var description = config.supportsWorkspaces()
                ? "Create a new PERSONAL project in the catalog workspace. " +
                  "If the project already exists, returns its details without modification."
                : "Create a new project in the catalog. " +
                  "If the project already exists, returns its details without modification.";
        return ToolDefinition.of(name(),
                description,
                ToolDefinition.parametersBuilder()
                        .required("projectPath", ToolDefinition.Type.STRING,
                                "Project path (e.g. /DataOps). The last segment becomes the project name.")
                        .build()
        );
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(Map<String, Object> args) {
        return Messages.describeCreateProject(Tool.getString(args, "projectPath").orElse(""));
    }

    @Override
    public ToolResult execute(final Map<String, Object> args, final ToolContext ctx) {
        var projectPath = Tool.requireString(args, "projectPath");
        var result = catalogService.createProject(projectPath, config);
        var project = result.entity();

        var data = new LinkedHashMap<String, Object>();
        // An existing project is not an error: it is reported with status already_exists, e.g. on
        // a second call for /DataOps.
        data.put("status", result.created() ? "created" : "already_exists");
        // Each field goes through requireNonNull, so a project missing its name, workspace or fqn
        // raises NullPointerException instead of emitting a null value.
        data.put("name", Objects.requireNonNull(project.name()));
        data.put("workspace", Objects.requireNonNull(project.workspace()));
        data.put("fqn", Objects.requireNonNull(project.fqn()));

        return ToolResult.output(Messages.projectCreated(project.name()), ToolOutputFormat.yaml(data));
    }
}
