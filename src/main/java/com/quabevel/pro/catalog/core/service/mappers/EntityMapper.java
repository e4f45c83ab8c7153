/*
 * Maps catalog entities to API representations. Folders are filled here and everything else is
 * passed to AssetMapper. The static fill copies the fields every entity shares, for both paths.
 * toNode builds one unlinked tree node from an EntityNode, for callers to link into a tree.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeAssetType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityNode;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.SqlEntity;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;

/** Maps folders and assets to their representations, and tree nodes to unlinked tree nodes. */
@Singleton
public class EntityMapper {
    private final AssetMapper assetMapper;

    @Inject
    public EntityMapper(AssetMapper assetMapper) {
        this.assetMapper = assetMapper;
    }

    /** A folder maps to a FolderRepresentation and an asset to its asset representation. */
    public EntityRepresentation toDto(Entity entity) {
        // A null entity is not a Folder, so it reaches AssetMapper, which returns null. A
        // non-folder that is not an asset makes AssetMapper throw IllegalArgumentException.
        return entity instanceof Folder folder ? toDto(folder) : assetMapper.toDto(entity);
    }

    public FolderRepresentation toDto(Folder folder) {
        if (folder == null) {
            return null;
        }
        FolderRepresentation representation = fill(new FolderRepresentation(), folder);
        representation.setFolderType(folder.getFolderType());
        return representation;
    }

    public SqlEntityRepresentation toDto(SqlEntity entity) {
        // The static SqlEntity type selects AssetMapper's typed overload rather than the generic
        // dispatch.
        return assetMapper.toDto(entity);
    }

    /** The node has no children yet and no access level. */
    public CatalogNodeRepresentation toNode(EntityNode node) {
        if (node == null) {
            return null;
        }
        // The node kind comes from the entity type, so every non-folder becomes an ASSET node.
        boolean folder = node.getEntityType() == EntityType.FOLDER;
        return new CatalogNodeRepresentation(
                node.getId().getUuid(),
                node.getFolderId() == null ? null : node.getFolderId().getUuid(),
                node.getName(),
                folder ? NodeEntityType.FOLDER : NodeEntityType.ASSET,
                folder || node.getAssetType() == null ? null : NodeAssetType.valueOf(node.getAssetType().name()),
                folder && node.getFolderType() != null ? NodeFolderType.valueOf(node.getFolderType().name()) : null,
                node.getOwner(),
                new ArrayList<>(),
                node.getRevisionId());
    }

    /**
     * Package-private so AssetMapper can reuse it. The entity must have an id, while a missing
     * parent folder becomes a null parent id.
     */
    static <R extends EntityRepresentation> R fill(R representation, Entity entity) {
        representation.setId(entity.getId().getUuid());
        representation.setParentFolderId(entity.getFolderId() == null ? null : entity.getFolderId().getUuid());
        representation.setName(entity.getName());
        representation.setOwner(entity.getOwner());
        representation.setRevisionId(entity.getRevisionId());
        representation.setEntityType(entity.getEntityType());
        return representation;
    }
}
