package com.quabevel.pro.catalog.api.representations;

import java.util.List;

/** The folders and files of a project; folderType is set for folders and assetType for files. */
public record CatalogProjectTreeRepresentation(
        String id,
        String name,
        CatalogNodeRepresentation.NodeEntityType entityType,
        CatalogNodeRepresentation.NodeFolderType folderType,
        CatalogNodeRepresentation.NodeAssetType assetType,
        List<CatalogProjectTreeRepresentation> children) {
}
