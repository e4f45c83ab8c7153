/*
 * A text asset that holds a project's manifest, with entity type and asset type both
 * PROJECT_MANIFEST; CatalogEntityService.asProject reads its content under the name project.toml
 * inside a project folder.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;

/** The project.toml of a project. */
public class ProjectManifest extends Asset<String> implements TextualAsset {

    public ProjectManifest(EntityId id, EntityId folderId, String name, String owner, String content) {
        super(id, folderId, name, owner, content);
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.PROJECT_MANIFEST;
    }

    @Override
    public AssetType getAssetType() {
        return AssetType.PROJECT_MANIFEST;
    }
}
