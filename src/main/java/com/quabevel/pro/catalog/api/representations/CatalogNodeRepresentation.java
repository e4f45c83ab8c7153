/*
 * Tree node whose item fields are final and set once by the constructor, while the per-user flags
 * and texts are filled in later through Lombok setters. Children are kept in the list the
 * constructor receives, and add appends to that list, so it must be mutable; both factories pass a
 * new ArrayList. The Lombok getters for id, name and children satisfy CatalogTreeNode, which lets
 * CatalogTreeFinder walk these nodes.
 */
package com.quabevel.pro.catalog.api.representations;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A node of the catalog tree as the current user sees it: the item, its children, the user's
 * access level and what the user may do with it.
 */
@Getter
@Setter
public class CatalogNodeRepresentation implements CatalogTreeNode<CatalogNodeRepresentation> {
    /** Root folder id */
    private static final String ROOT_FOLDER_ID = "bb6de4af-1aad-493e-a9ee-b3e75cf58ed7";

    private final String id;
    private final String parentFolderId;
    private final String name;
    private final NodeEntityType entityType;
    private final NodeAssetType assetType;
    private final NodeFolderType folderType;
    private final String owner;
    /**
     * Not copied: the getter returns this very list, so whoever holds it changes the node's
     * children.
     */
    private final List<CatalogNodeRepresentation> children;
    private final long revisionId;
    /**
     * Stays null until set; the root factory never sets it.
     */
    private AccessLevel accessLevel;
    private boolean sharedProject;
    private boolean systemOwned;
    private boolean editable;
    private boolean deletable;
    private boolean exportable;
    private boolean copyable;
    /**
     * The one flag that defaults to true; every other boolean starts false.
     */
    private boolean active = true;
    private String errorText;
    private String extraText;

    public CatalogNodeRepresentation(String id, String parentFolderId, String name, NodeEntityType entityType,
                                     NodeAssetType assetType, NodeFolderType folderType, String owner,
                                     List<CatalogNodeRepresentation> children, long revisionId) {
        this.id = id;
        this.parentFolderId = parentFolderId;
        this.name = name;
        this.entityType = entityType;
        this.assetType = assetType;
        this.folderType = folderType;
        this.owner = owner;
        this.children = children;
        this.revisionId = revisionId;
    }

    /**
     * Appends to the constructor's list, so an unmodifiable list there, such as List.of(), makes
     * this throw UnsupportedOperationException.
     */
    public void add(CatalogNodeRepresentation child) {
        children.add(child);
    }

    /** The catalog's root folder, which the stored nodes hang from. */
    public static CatalogNodeRepresentation newRootFolderNode() {
        // Parent null, name "/", owner "system", revision 0 and no asset type; the fixed id makes
        // findById with that id return this node.
        return new CatalogNodeRepresentation(ROOT_FOLDER_ID, null, "/", NodeEntityType.FOLDER, null,
                NodeFolderType.REGULAR, "system", new ArrayList<>(), 0);
    }

    /** A copy of the node's item and settings with no children. */
    public static CatalogNodeRepresentation noChildrenCopy(CatalogNodeRepresentation node) {
        // Every field except children is copied, and children restart as a new empty list, so
        // adding to the copy never touches the original. A field added to the class must be copied
        // here too, or copies fall back to its default.
        CatalogNodeRepresentation copy = new CatalogNodeRepresentation(node.id, node.parentFolderId, node.name,
                node.entityType, node.assetType, node.folderType, node.owner, new ArrayList<>(), node.revisionId);
        copy.accessLevel = node.accessLevel;
        copy.sharedProject = node.sharedProject;
        copy.systemOwned = node.systemOwned;
        copy.editable = node.editable;
        copy.deletable = node.deletable;
        copy.exportable = node.exportable;
        copy.copyable = node.copyable;
        copy.active = node.active;
        copy.errorText = node.errorText;
        copy.extraText = node.extraText;
        return copy;
    }

    /**
     * Every asset kind collapses into ASSET; the detail lives in assetType.
     */
    public enum NodeEntityType {
        FOLDER,
        ASSET
    }

    public enum NodeFolderType {
        REGULAR,
        USER_HOME,
        SCHEDULED_EVENTS,
        PROJECT,
        PUBLISHED_PROJECT,
        PROJECT_DEPENDENCIES,
        PROJECT_ACTIONS
    }

    public enum NodeAssetType {
        SQL,
        CSL,
        UPLOAD_TEMPLATE,
        DATA_INSERT_TEMPLATE,
        SCHEDULED_EVENT,
        PROJECT_MANIFEST,
        PROJECT_DEPENDENCY,
        PROJECT_ACTION;

        /**
         * Same grouping as AssetType.isSql: SQL and CSL count.
         */
        public boolean isSql() {
            return this == SQL || this == CSL;
        }

        public boolean isProjectManifest() {
            return this == PROJECT_MANIFEST;
        }

        public boolean isProjectAction() {
            return this == PROJECT_ACTION;
        }
    }
}
