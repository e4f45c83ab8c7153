/*
 * Holds the catalog service's user-facing message texts: fixed strings as constants, plus small
 * static formatters that insert names, paths, byte counts or revisions into a template. Nothing
 * holds state, and the private constructor keeps the class from being instantiated.
 */
package com.quabevel.pro.catalog.core.service;

public final class Messages {

    public static final String MCP_PATH_EMPTY = "Path can not be empty";

    public static final String MCP_PATH_WORKSPACE_PREFIX = "Path must start with a valid workspace prefix";

    public static final String MCP_PARENT_PATH_MUST_BE_FOLDER = "Parent path must be a folder";

    public static final String MCP_PATH_MUST_BE_FOLDER = "Path must be a folder";

    public static final String MCP_PATH_MUST_BE_ASSET = "Path must be an asset";

    public static final String MCP_ASSET_NOT_EDITABLE = "Only SQL and CynerixScript assets can be updated";

    public static final String MCP_FOLDER_NOT_EMPTY = "Folder is not empty";

    public static final String MCP_NAME_REQUIRED = "Name is required";

    public static final String MCP_NAME_INVALID_SLASH = "Name cannot contain '/' character";

    public static final String MCP_NAME_LENGTH_EXCEEDED = "Name exceeds maximum length of 255 characters";

    public static final String MCP_CONTENT_REQUIRED = "Content is required";

    public static final String MCP_CONTENT_SIZE_EXCEEDED = "Content exceeds the 15 MB size limit";

    public static final String MCP_NOTHING_TO_UPDATE = "Nothing to update: provide a new name and/or content";

    public static final String MCP_WORKSPACE_ROOT_NOT_RENAMEABLE = "A workspace root folder cannot be renamed";

    public static final String MCP_SHARED_ROOT_READ_ONLY = "Items can't be created at the @Shared root";

    public static final String MCP_PROJECT_HUB_READ_ONLY =
            "@Project Hub content is read-only. Edit the source project and publish a new version instead";

    public static final String MCP_NO_PERSONAL_WORKSPACE =
            "You have no personal workspace, so nothing can be created in @Personal";

    public static final String MCP_PROJECT_VERSION_HUB_ONLY =
            "project_version applies only to @Project Hub paths; omit it for other workspaces";

    public static final String MCP_ENTITY_MODIFIED =
            "Entity has been modified since it was read. Re-read it and retry";

    private Messages() {}

    public static String getNodeAbsentMessage(String node) {
        // For example, "root" gives "Internal data error: root node is absent.", the text
        // CatalogTreeBuilder throws when a root or requested node is missing.
        return "Internal data error: %s node is absent.".formatted(node);
    }

    public static String getConflictingProjectNamesMessage(String... projectNames) {
        // The names are joined with ", ", so a and b give "...target user's workspace: a, b.
        // Please rename...".
        return "Cannot reassign projects. The following projects already exist in the target user's workspace: %s. Please rename the conflicting projects before proceeding."
                .formatted(String.join(", ", projectNames));
    }

    public static String mcpEntityModified(long currentRevision) {
        // Builds on MCP_ENTITY_MODIFIED: revision 7 gives "Entity has been modified since it was
        // read. Re-read it and retry with its current revision 7."
        return "%s with its current revision %d."
                .formatted(Messages.MCP_ENTITY_MODIFIED, currentRevision);
    }

    public static String mcpPathNotFound(String path) {
        return "Catalog path '%s' not found".formatted(path);
    }

    public static String mcpFolderDeleted(String path) {
        return "Deleted folder %s".formatted(path);
    }

    public static String mcpAssetDeleted(String path) {
        return "Deleted asset %s".formatted(path);
    }

    public static String mcpTruncatedContentWriteBack(long storedBytes) {
        // The three parts are joined before formatting, so the single %d takes storedBytes: 2048
        // gives "the stored 2048-byte asset".
        return ("The content is a cut-off start of the stored %d-byte asset, as get_catalog_asset returns it when truncated is true."
                        + " Saving it would delete the rest of the asset, so nothing was saved."
                        + " Send the complete new content")
                .formatted(storedBytes);
    }
}
