/*
 * Each check reads only the node's access level, system ownership, and folder and asset types,
 * plus, for delete, the caller's id. A node whose access level is null fails every level check, so
 * only its owner can delete it.
 */
package com.quabevel.pro.catalog.core.service.operation;

import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeAssetType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import java.util.EnumSet;
import java.util.Set;

/**
 * Decides what a user may do with a node of the catalog tree, from the access level the tree
 * gave the node and from what the node is.
 */
public class CatalogSupportedOperationResolver {
    /** Folders that the catalog keeps in place. */
    private static final Set<NodeFolderType> FIXED_FOLDERS = EnumSet.of(NodeFolderType.USER_HOME,
            NodeFolderType.SCHEDULED_EVENTS, NodeFolderType.PROJECT_DEPENDENCIES);

    /**
     * Edit needs EDITOR or stronger and excludes system-owned nodes, generated nodes and
     * published-project folders; unlike delete, fixed folders may be edited.
     */
    public boolean isEditOperationAllowed(CatalogNodeRepresentation node) {
        return atLeast(node, AccessLevel.EDITOR) && !node.isSystemOwned() && !isGenerated(node)
                && node.getFolderType() != NodeFolderType.PUBLISHED_PROJECT;
    }

    /** Owners and co-owners remove items; editors remove what is inside a folder they may edit. */
    public boolean isDeleteOperationAllowed(CatalogNodeRepresentation node, UserRepresentation user) {
        // EnumSet.contains returns false for a null folder type, so assets pass the fixed-folder
        // test.
        if (node.isSystemOwned() || isGenerated(node) || FIXED_FOLDERS.contains(node.getFolderType())) {
            return false;
        }
        // Ownership alone is enough: a VIEWER who owns a non-system asset may delete it but not
        // edit it. getUniqueId must not be null.
        return user.getUniqueId().equals(node.getOwner()) || atLeast(node, AccessLevel.EDITOR);
    }

    public boolean isExportOperationAllowed(CatalogNodeRepresentation node) {
        // Viewers may export anything not generated, including system-owned nodes and fixed
        // folders.
        return atLeast(node, AccessLevel.VIEWER) && !isGenerated(node);
    }

    public boolean isCopyOperationAllowed(CatalogNodeRepresentation node) {
        // Copy also excludes fixed folders and the project manifest asset.
        return atLeast(node, AccessLevel.VIEWER) && !node.isSystemOwned() && !isGenerated(node)
                && !FIXED_FOLDERS.contains(node.getFolderType()) && node.getAssetType() != NodeAssetType.PROJECT_MANIFEST;
    }

    private static boolean atLeast(CatalogNodeRepresentation node, AccessLevel level) {
        // A null access level counts as no access, whatever level is asked for.
        return node.getAccessLevel() != null && node.getAccessLevel().isStrongerOrEqualThan(level);
    }

    /** The Dependencies folder and its entries are made from the manifest, not stored. */
    private static boolean isGenerated(CatalogNodeRepresentation node) {
        return node.getFolderType() == NodeFolderType.PROJECT_DEPENDENCIES
                || node.getAssetType() == NodeAssetType.PROJECT_DEPENDENCY;
    }
}
