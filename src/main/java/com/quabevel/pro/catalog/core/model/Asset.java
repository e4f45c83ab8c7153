/*
 * Base of every catalog item that carries content: it adds a content value of type T to Entity,
 * and each subclass names its own asset type.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.AssetType;

import lombok.Getter;
import lombok.Setter;

/** An asset with its content of type T; content is null where the asset was read without it. */
@Getter
@Setter
public abstract class Asset<T> extends Entity {
    private T content;

    protected Asset(EntityId id, EntityId folderId, String name, String owner, T content) {
        super(id, folderId, name, owner);
        this.content = content;
    }

    public abstract AssetType getAssetType();
}
