/*
 * Builds eight MCP tool specifications over the catalog: list and get are annotated read-only,
 * while create, update and delete for folders and assets are annotated as writes. Each public
 * method pairs a JSON schema string with a call handler. The handler converts the request's
 * argument map into a small record through jsonMapper, passes its fields to CatalogMcpOperations,
 * and wraps the returned value with McpResults: JSON for read, create and update, and a text
 * message for delete. Every handler is wrapped by translatingUserErrors. The only shared state is
 * the three final injected collaborators, so each method can be called in any order and
 * repeatedly, building a new specification each time.
 */
package com.quabevel.pro.catalog.infrastructure.mcp;

import com.quabevel.mcp.api.McpResults;
import com.quabevel.mcp.api.McpToolAccess;
import com.quabevel.mcp.api.McpUserException;
import com.quabevel.pro.catalog.api.exception.AmbiguousPathException;
import com.quabevel.pro.catalog.api.exception.CatalogItemAlreadyExistsException;
import com.quabevel.pro.catalog.api.exception.NotAFolderException;
import com.quabevel.pro.catalog.api.exception.NotAProjectException;
import com.quabevel.pro.catalog.api.exception.NotAnAssetException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.service.Messages;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import jakarta.inject.Inject;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

/**
 * Marshals the catalog MCP tools between MCP JSON and the service-level
 * {@link CatalogMcpOperations}. Each tool pairs a hand-written input schema with a handler.
 *
 * <p>User errors (missing paths, naming conflicts, wrong entity kind) are rethrown as
 * {@link McpUserException}.
 */
public class CatalogMcpTool {

    /**
     * Used twice per tool: to parse the schema string into the tool's input schema, and to convert
     * the raw argument map into an argument record. The snake_case names in each schema must
     * therefore match the JSON names of the matching record.
     */
    private final McpJsonMapper jsonMapper;
    /**
     * Formats every handler's return value: JSON for operation results and plain text for delete
     * confirmations.
     */
    private final McpResults results;
    /**
     * Holds all catalog logic. The handlers only unpack arguments and, for folder creation,
     * default the folder type.
     */
    private final CatalogMcpOperations operations;

    /**
     * Package-private, so instances come from the injector or from code in this package. The
     * collaborators are stored without checks.
     */
    @Inject
    CatalogMcpTool(McpJsonMapper jsonMapper, McpResults results, CatalogMcpOperations operations) {
        this.jsonMapper = jsonMapper;
        this.results = results;
        this.operations = operations;
    }

    /**
     * project_version is forwarded exactly as given, or as null when it is omitted. Any check of
     * the workspace it applies to happens outside this handler.
     */
    public McpServerFeatures.SyncToolSpecification listCatalog() {
        // The handler reads arguments only through PathArgs, so renaming a property here also
        // requires renaming the matching JSON name on that record.
        String schema = """
                {
                  "type": "object",
                  "properties": {
                    "path": { "type": "string", "description": "Catalog path to list, starting with a workspace such as @Personal, @Shared or @Project Hub (e.g. @Personal/MyProject). @Project Hub lists the published packages; a package is addressed as @Project Hub/<package>, where <package> is its package name (it can contain slashes)." },
                    "project_version": { "type": "string", "description": "Optional. Only for @Project Hub paths: the published package version to read (e.g. 1.0.0); defaults to the latest. @Project Hub lists each package's available versions. Rejected for other workspaces." }
                  },
                  "required": ["path"]
                }""";
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("list_catalog")
                        .description("List the direct children (folders and assets) of a catalog path, each with the revision that update and delete calls expect. Listing @Project Hub returns the published packages instead, each with its path (@Project Hub/<package>), available versions and latest version; they are read-only, so they have no revision.")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ_ONLY.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    // Extra keys are dropped because PathArgs ignores unknown properties. A
                    // missing path reaches operations.list as null.
                    PathArgs args = jsonMapper.convertValue(request.arguments(), PathArgs.class);
                    return results.json(operations.list(args.path(), args.projectVersion()));
                }))
                .build();
    }

    /**
     * Uses the same PathArgs record and schema shape as listCatalog. The truncation and content
     * rules in the description are not applied in this handler.
     */
    public McpServerFeatures.SyncToolSpecification getCatalogAsset() {
        String schema = """
                {
                  "type": "object",
                  "properties": {
                    "path": { "type": "string", "description": "Catalog path of the asset or folder, e.g. @Personal/MyProject/query or @Project Hub/<package>/query for a published package (list_catalog on @Project Hub shows the packages)" },
                    "project_version": { "type": "string", "description": "Optional. Only for @Project Hub paths: the published package version to read (e.g. 1.0.0); defaults to the latest. Rejected for other workspaces." }
                  },
                  "required": ["path"]
                }""";
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("get_catalog_asset")
                        .description("Fetch a catalog asset's or folder's metadata by path, including the current revision required by the update and delete tools. Content is returned for SQL and CynerixScript assets only; other asset types (templates, scheduled events, project files) return metadata without content. Content longer than the server's response size cap (1,000,000 bytes by default) is cut at a character boundary: data.truncated is then true and data.size_bytes is the full content size in bytes. When truncated is true, never pass data.content back to update_catalog_asset: it would cut the asset. A Project Hub package is returned with its package name as name and the resolved version as version.")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.READ_ONLY.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    PathArgs args = jsonMapper.convertValue(request.arguments(), PathArgs.class);
                    return results.json(operations.get(args.path(), args.projectVersion()));
                }))
                .build();
    }

    /**
     * The folder_type enum strings in the schema match the FolderKind constant names, which is how
     * the JSON value binds to a constant.
     */
    public McpServerFeatures.SyncToolSpecification createCatalogFolder() {
        String schema = """
                {
                  "type": "object",
                  "properties": {
                    "parent_path": { "type": "string", "description": "Catalog path of the parent folder, starting with a workspace such as @Personal or @Shared (e.g. @Personal/Reports)" },
                    "name": { "type": "string", "description": "Name of the new folder" },
                    "folder_type": { "type": "string", "enum": ["REGULAR", "PROJECT"], "description": "Folder type; defaults to REGULAR" }
                  },
                  "required": ["parent_path", "name"]
                }""";
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("create_catalog_folder")
                        .description("Create a folder (or a project, with folder_type PROJECT) in the catalog. Returns the new folder with its revision. Not allowed under @Project Hub (published content is read-only).")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.WRITE.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    CreateFolderArgs args = jsonMapper.convertValue(request.arguments(), CreateFolderArgs.class);
                    // Omitting folder_type gives REGULAR. For example, "folder_type": "PROJECT"
                    // binds to FolderKind.PROJECT and unwraps to FolderType.PROJECT, while an
                    // absent key leaves args.folderType() null, which also yields
                    // FolderType.REGULAR.
                    FolderType folderType = args.folderType() == null ? FolderType.REGULAR : args.folderType().folderType;
                    return results.json(operations.createFolder(args.parentPath(), args.name(), folderType));
                }))
                .build();
    }

    /**
     * All three properties are required in the schema, but the handler forwards whatever
     * CreateAssetArgs holds. Detecting the asset type from the content is left to operations.
     */
    public McpServerFeatures.SyncToolSpecification createCatalogAsset() {
        String schema = """
                {
                  "type": "object",
                  "properties": {
                    "parent_path": { "type": "string", "description": "Catalog path of the parent folder, starting with a workspace such as @Personal or @Shared (e.g. @Personal/MyProject)" },
                    "name": { "type": "string", "description": "Name of the new asset" },
                    "content": { "type": "string", "description": "Asset content (SQL or CynerixScript); the asset type is detected from it" }
                  },
                  "required": ["parent_path", "name", "content"]
                }""";
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("create_catalog_asset")
                        .description("Create a catalog asset (SQL script or CynerixScript) in a folder. Returns the new asset's metadata and revision, without its content. Not allowed under @Project Hub (published content is read-only).")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.WRITE.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    CreateAssetArgs args = jsonMapper.convertValue(request.arguments(), CreateAssetArgs.class);
                    return results.json(operations.createAsset(args.parentPath(), args.name(), args.content()));
                }))
                .build();
    }

    /**
     * Rename only: the revision is passed through so operations can reject the write when the
     * folder changed after it was read.
     */
    public McpServerFeatures.SyncToolSpecification updateCatalogFolder() {
        String schema = """
                {
                  "type": "object",
                  "properties": {
                    "path": { "type": "string", "description": "Catalog path of the folder" },
                    "revision": { "type": "integer", "description": "Current folder revision from get_catalog_asset or the last write" },
                    "name": { "type": "string", "description": "New folder name" }
                  },
                  "required": ["path", "revision", "name"]
                }""";
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("update_catalog_folder")
                        .description("Rename a catalog folder. Requires its current revision; if the folder changed since, the call fails and the folder must be re-read with get_catalog_asset. Returns the folder with its new revision. Not allowed under @Project Hub (published content is read-only).")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.WRITE.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    // revision is a primitive long in UpdateFolderArgs, so it is never null here,
                    // unlike path and name.
                    UpdateFolderArgs args = jsonMapper.convertValue(request.arguments(), UpdateFolderArgs.class);
                    return results.json(operations.updateFolder(args.path(), args.revision(), args.name()));
                }))
                .build();
    }

    /**
     * Unlike the folder update, name and content are optional here. Each reaches operations as
     * null when omitted, and operations decides what blank or null means.
     */
    public McpServerFeatures.SyncToolSpecification updateCatalogAsset() {
        String schema = """
                {
                  "type": "object",
                  "properties": {
                    "path": { "type": "string", "description": "Catalog path of the asset" },
                    "revision": { "type": "integer", "description": "Current asset revision from get_catalog_asset or the last write" },
                    "name": { "type": "string", "description": "New asset name; omit or leave blank to keep the current one" },
                    "content": { "type": "string", "description": "New full asset content; omit or leave blank to keep the current one (assets cannot be emptied)" }
                  },
                  "required": ["path", "revision"]
                }""";
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("update_catalog_asset")
                        .description("Rename a catalog asset and/or replace its content. Requires its current revision; if the asset changed since, the call fails and the asset must be re-read with get_catalog_asset. content replaces the whole asset; send the complete text. Returns the asset's metadata and new revision, without its content. Not allowed under @Project Hub (published content is read-only).")
                        .inputSchema(jsonMapper, schema)
                        .annotations(McpToolAccess.WRITE.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    // Both the name and content fields are forwarded unchanged. This handler does
                    // not check whether either one is present or blank.
                    UpdateAssetArgs args = jsonMapper.convertValue(request.arguments(), UpdateAssetArgs.class);
                    return results.json(operations.updateAsset(args.path(), args.revision(), args.name(), args.content()));
                }))
                .build();
    }

    /**
     * The schema comes from deleteSchema("folder"), so it differs from the asset delete schema
     * only in its wording.
     */
    public McpServerFeatures.SyncToolSpecification deleteCatalogFolder() {
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("delete_catalog_folder")
                        .description("Delete an empty catalog folder. Requires its current revision; fails if the folder still has children or changed since it was read. Not allowed under @Project Hub (published content is read-only).")
                        .inputSchema(jsonMapper, deleteSchema("folder"))
                        .annotations(McpToolAccess.WRITE.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    DeleteArgs args = jsonMapper.convertValue(request.arguments(), DeleteArgs.class);
                    // Runs before the confirmation is built, so the success text below is only
                    // produced when deleteFolder returns without throwing.
                    operations.deleteFolder(args.path(), args.revision());
                    // The message uses the path as the caller sent it. No resolved form of the
                    // path comes back from deleteFolder.
                    return results.text(Messages.mcpFolderDeleted(args.path()));
                }))
                .build();
    }

    /**
     * Mirrors deleteCatalogFolder, using the asset schema wording, deleteAsset and the asset
     * confirmation message.
     */
    public McpServerFeatures.SyncToolSpecification deleteCatalogAsset() {
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(McpSchema.Tool.builder()
                        .name("delete_catalog_asset")
                        .description("Delete a catalog asset. Requires its current revision; fails if the asset changed since it was read. Not allowed under @Project Hub (published content is read-only).")
                        .inputSchema(jsonMapper, deleteSchema("asset"))
                        .annotations(McpToolAccess.WRITE.annotations())
                        .build())
                .callHandler(translatingUserErrors((exchange, request) -> {
                    DeleteArgs args = jsonMapper.convertValue(request.arguments(), DeleteArgs.class);
                    operations.deleteAsset(args.path(), args.revision());
                    return results.text(Messages.mcpAssetDeleted(args.path()));
                }))
                .build();
    }

    /** Maps the service's user errors onto {@link McpUserException}. */
    private static BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, McpSchema.CallToolResult> translatingUserErrors(
            BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, McpSchema.CallToolResult> handler) {
        // Returns a new function instead of calling the handler. The wrapped handler runs on each
        // tool call, not while the specification is being built.
        return (exchange, request) -> {
            try {
                // The argument conversion happens inside handler.apply, so conversion failures
                // also pass through this try block.
                return handler.apply(exchange, request);
            } catch (PathNotFoundException | CatalogItemAlreadyExistsException | AmbiguousPathException
                    | NotAFolderException | NotAnAssetException | NotAProjectException e) {
                // Only the six listed catalog exceptions are converted, and each keeps its message
                // and is attached as the cause. Every other exception, including one from
                // convertValue, propagates unchanged to the MCP server.
                throw new McpUserException(e.getMessage(), e);
            }
        };
    }

    /**
     * %1$s appears twice but uses one argument, so a single formatted call fills both spots. For
     * example, deleteSchema("asset") yields "Catalog path of the asset" and "Current asset
     * revision from get_catalog_asset or the last write". The text block contains no other percent
     * sign that formatted would read.
     */
    private static String deleteSchema(String entity) {
        return """
                {
                  "type": "object",
                  "properties": {
                    "path": { "type": "string", "description": "Catalog path of the %1$s" },
                    "revision": { "type": "integer", "description": "Current %1$s revision from get_catalog_asset or the last write" }
                  },
                  "required": ["path", "revision"]
                }""".formatted(entity);
    }

    /**
     * Stands between the JSON value and the catalog's FolderType: Jackson binds the constant by
     * name, and the handler reads the wrapped type. A new folder type needs a constant here and an
     * entry in the schema's enum list.
     */
    enum FolderKind {
        REGULAR(FolderType.REGULAR),
        PROJECT(FolderType.PROJECT);

        /**
         * Private, but the enclosing class reads it directly when mapping the argument, which Java
         * allows for nested types.
         */
        private final FolderType folderType;

        FolderKind(FolderType folderType) {
            this.folderType = folderType;
        }
    }

    /**
     * Shared by list_catalog and get_catalog_asset. The explicit accessor repeats the snake_case
     * JSON name, so the component and its accessor bind to the same property.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record PathArgs(String path, @Nullable @JsonProperty("project_version") String projectVersion) {
        @JsonProperty("project_version")
        @Nullable
        public String projectVersion() {
            return projectVersion;
        }
    }

    /**
     * folder_type binds to FolderKind rather than FolderType, so only the two constants declared
     * above are accepted as values.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CreateFolderArgs(
            @JsonProperty("parent_path") String parentPath,
            String name,
            @Nullable @JsonProperty("folder_type") FolderKind folderType) {
        /**
         * Like the folder_type accessor below, this repeats the component's JSON name so both stay
         * bound to the snake_case property.
         */
        @JsonProperty("parent_path")
        public String parentPath() {
            return parentPath;
        }

        @JsonProperty("folder_type")
        @Nullable
        public FolderKind folderType() {
            return folderType;
        }
    }

    /**
     * Only parent_path needs a JSON name. The name and content keys already match the component
     * names.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record CreateAssetArgs(@JsonProperty("parent_path") String parentPath, String name, String content) {
        @JsonProperty("parent_path")
        public String parentPath() {
            return parentPath;
        }
    }

    /**
     * No JSON names are needed because every key in the update_catalog_folder schema matches a
     * component name.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record UpdateFolderArgs(String path, long revision, String name) {
    }

    /**
     * name and content are nullable components, so omitted keys arrive as null, while revision,
     * being primitive, cannot be null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record UpdateAssetArgs(String path, long revision, @Nullable String name, @Nullable String content) {
    }

    /**
     * Serves both delete tools, whose schemas come from deleteSchema and share the same two keys.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record DeleteArgs(String path, long revision) {
    }
}
