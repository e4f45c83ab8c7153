/*
 * Mutable bean with Lombok accessors and a no-arg constructor. It points up to its folder through
 * parentFolderId instead of holding children, and any type field that is not set stays null.
 */
package com.quabevel.pro.catalog.api.representations;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** One catalog item without its children; folderType is set for folders and assetType for assets. */
@Getter
@Setter
@NoArgsConstructor
public class CatalogFlatNodeRepresentation {
    private String id;
    private String parentFolderId;
    private String name;
    private EntityType entityType;
    private FolderType folderType;
    private AssetType assetType;
    private String owner;
    private long revisionId;
}
