/*
 * Flattens any catalog entity into a single node with its id, parent id, name, kinds, owner and
 * revision, and no children; null gives null.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.Folder;

import jakarta.inject.Singleton;

@Singleton
public class CatalogFlatNodeMapper {

    public CatalogFlatNodeRepresentation toDto(Entity entity) {
        if (entity == null) {
            return null;
        }
        CatalogFlatNodeRepresentation node = new CatalogFlatNodeRepresentation();
        node.setId(entity.getId().getUuid());
        // An entity without a parent folder gets a null parent id.
        node.setParentFolderId(entity.getFolderId() == null ? null : entity.getFolderId().getUuid());
        node.setName(entity.getName());
        node.setEntityType(entity.getEntityType());
        node.setOwner(entity.getOwner());
        node.setRevisionId(entity.getRevisionId());
        // At most one of folder type and asset type is set; an entity that is neither leaves both
        // unset.
        if (entity instanceof Folder folder) {
            node.setFolderType(folder.getFolderType());
        } else if (entity instanceof Asset<?> asset) {
            node.setAssetType(asset.getAssetType());
        }
        return node;
    }
}
