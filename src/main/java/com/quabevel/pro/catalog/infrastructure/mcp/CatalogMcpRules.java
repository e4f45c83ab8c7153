/*
 * Holds the path separator and the static checks shared by the MCP catalog operations; each check
 * throws a BusinessRuleViolatedException with a user-facing message when its rule fails.
 */
package com.quabevel.pro.catalog.infrastructure.mcp;

import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.common.utils.CommonStringUtils;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

final class CatalogMcpRules {
    public static final String PATH_SEPARATOR = "/";

    /**
     * Counted in UTF-16 chars through String.length, not in bytes or code points.
     */
    private static final int MAX_NAME_LENGTH = 255;
    /**
     * 15 × 1024 × 1024 = 15,728,640 bytes; this caps what may be written, separately from the
     * McpLimits window used when reading.
     */
    private static final long MAX_CONTENT_SIZE_BYTES = 15 * 1024 * 1024;

    private CatalogMcpRules() {
    }

    static void requireNotProjectHub(String normalizedPath) {
        if (CatalogFqnWorkspaceService.isProjectHubPath(normalizedPath)) {
            throw rule("@Project Hub content is read-only. Edit the source project and publish a new version instead");
        }
    }

    static void requireFolder(CatalogFlatNodeRepresentation node) {
        if (node.getEntityType() != EntityType.FOLDER) {
            throw rule("Path must be a folder");
        }
    }

    /**
     * Any entity type other than FOLDER counts as an asset.
     */
    static void requireAsset(CatalogFlatNodeRepresentation node) {
        if (node.getEntityType() == EntityType.FOLDER) {
            throw rule("Path must be an asset");
        }
    }

    /**
     * Checks run in order and the first failure is reported; a name is one path segment, so it may
     * not contain the separator anywhere.
     */
    static void validateName(@Nullable String name) {
        if (name == null || CommonStringUtils.isBlank(name)) {
            throw rule("Name is required");
        } else if (name.contains(PATH_SEPARATOR)) {
            throw rule("Name cannot contain '" + PATH_SEPARATOR + "' character");
        } else if (name.length() > MAX_NAME_LENGTH) {
            throw rule("Name exceeds maximum length of " + MAX_NAME_LENGTH + " characters");
        }
    }

    static void validateContentSize(String content) {
        // Size is measured on the UTF-8 encoding, so the limit holds fewer characters when they
        // need several bytes each.
        if (content.getBytes(StandardCharsets.UTF_8).length > MAX_CONTENT_SIZE_BYTES) {
            throw rule("Content exceeds the 15 MB size limit");
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw rule(...) and the
     * compiler sees that the branch ends.
     */
    static BusinessRuleViolatedException rule(String message) {
        return new BusinessRuleViolatedException(message);
    }
}
