/*
 * A text asset whose entity type and asset type are both PROJECT_ACTION, and which also carries an
 * error message.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;

import lombok.Getter;
import lombok.Setter;

/** An action of a project; error says why its content can't be used, null when it can. */
@Getter
@Setter
public class ProjectAction extends Asset<String> implements TextualAsset {
    /**
     * The constructor leaves this null; only the Lombok setter changes it.
     */
    private String error;

    public ProjectAction(EntityId id, EntityId folderId, String name, String owner, String content) {
        super(id, folderId, name, owner, content);
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.PROJECT_ACTION;
    }

    @Override
    public AssetType getAssetType() {
        return AssetType.PROJECT_ACTION;
    }
}
