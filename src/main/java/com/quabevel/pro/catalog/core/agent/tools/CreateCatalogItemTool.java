/*
 * Lets the agent create a folder or SQL/CSL entity inside a project as the create_catalog_item
 * write tool. The definition advertises a workspace parameter only when the config supports
 * workspaces, plus project path, name, type and an optional parent path, content and folder
 * subtype. execute reads the arguments, runs the SMDL guard first, and only then calls
 * AgentCatalogService.createCatalogItem. The created entity is summarised as YAML, with fallbacks
 * for a missing type or fqn.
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

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Creates a folder or SQL/CSL entity in the catalog.
 *
 * <p><b>SMDL boundary.</b> {@code .smdl} files are not creatable through this
 * tool. A create whose name, path, or type is refused by {@link SmdlFileGuard}
 * is returned inline, steering the model to {@code create_smdl_file}.
 */
public final class CreateCatalogItemTool implements Tool {

    public static final String CREATE_CATALOG_ITEM_TOOL_NAME = "create_catalog_item";

    private final AgentCatalogService catalogService;
    private final CatalogWorkspaceConfig config;

    public CreateCatalogItemTool(final AgentCatalogService catalogService,
                                 final CatalogWorkspaceConfig config) {
        this.catalogService = Objects.requireNonNull(catalogService);
        this.config = config;
    }

    @Override
    public String name() {
        return CREATE_CATALOG_ITEM_TOOL_NAME;
    }

    @Override
    public boolean writes() {
        return true;
    }

    @Override
    public ToolDefinition definition() {
        // The workspace enum is declared only for workspace-capable configs; when it is absent,
        // execute falls back to PERSONAL.
        ToolParameters params = ToolDefinition.parametersBuilder();
        if (config.supportsWorkspaces()) {
            params.requiredEnum("workspace", "Workspace: PERSONAL or SHARED", List.of("PERSONAL", "SHARED"));
        }

        return ToolDefinition.of(name(),
                "Create a new folder or SQL/CSL entity inside an existing project. " +
                        "The project must already exist — use create_project first if needed. " +
                        "Missing intermediate folders in the parent path are created automatically. " +
                        "Not for .smdl files: use create_smdl_file for those.",
                params
                        .required("projectPath", ToolDefinition.Type.STRING,
                                "Project path (e.g. /DataOps). Created automatically if it does not exist.")
                        .required("name", ToolDefinition.Type.STRING, "Name of the item to create")
                        .requiredEnum("type", "Item type", List.of("FOLDER", "SQL", "CSL"))
                        .optional("path", ToolDefinition.Type.STRING,
                                "Parent folder path within the project (e.g. /analytics). " +
                                        "Omit to create at project root.")
                        .optional("content", ToolDefinition.Type.STRING, "SQL/CSL content. Applies to non-folder types.")
                        .optionalEnum("folderType", "Folder subtype when type=FOLDER. Defaults to REGULAR.",
                                List.of("REGULAR", "PROJECT"))
                        .build()
        );
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        return ToolCallOverview.of(describe(args));
    }

    private String describe(Map<String, Object> args) {
        var type = Tool.getString(args, "type").orElse("item");
        var name = Tool.getString(args, "name").orElse("");
        return Messages.describeCreate(type, name);
    }

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext ctx) {
        // Defaults are workspace PERSONAL when not supplied and folderType REGULAR; an omitted
        // path or content stays null, and per the definition a null path means the project root.
        var workspace = Tool.getString(args, "workspace").orElse("PERSONAL");
        var projectPath = Tool.requireString(args, "projectPath");
        var name = Tool.requireString(args, "name");
        var type = Tool.requireString(args, "type");
        var path = Tool.getString(args, "path").orElse(null);
        var content = Tool.getString(args, "content").orElse(null);
        var folderType = Tool.getString(args, "folderType").orElse("REGULAR");

        // The guard runs before any catalog call, so a refused .smdl name, path or type returns
        // its inline result and nothing is created.
        var refusal = SmdlFileGuard.refuseCreate(name, path, type);
        if (refusal.isPresent()) {
            return refusal.get();
        }

        // folderType is passed for every type, including SQL and CSL, so the service receives
        // REGULAR even when no folder is being made.
        var created = catalogService.createCatalogItem(workspace, projectPath, path, name, type, content, folderType, config);

        // Insertion order is kept so the YAML lists name, type, workspace and fqn in that order.
        var data = new LinkedHashMap<String, Object>();
        data.put("name", created.name());
        // Reports entityType when present and otherwise folderType, so one key covers both
        // entities and folders.
        data.put("type", created.entityType() != null ? created.entityType() : created.folderType());
        data.put("workspace", created.workspace());
        // When the service returns no fqn, the requested name is reported instead, e.g.
        // "daily_orders".
        data.put("fqn", created.fqn() != null ? created.fqn() : name);

        // The label is built from the name the service returned, not from the name argument.
        return ToolResult.output(Messages.created(created.name()), ToolOutputFormat.yaml(data));
    }
}
