/*
 * Its content is a string, yet unlike the other string assets here it does not implement
 * TextualAsset, so code that works on TextualAsset passes it by.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;

/** A scheduled run; its content is the schedule's definition. */
public class ScheduledEvent extends Asset<String> {

    public ScheduledEvent(EntityId id, EntityId folderId, String name, String owner, String content) {
        super(id, folderId, name, owner, content);
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.SCHEDULED_EVENT;
    }

    @Override
    public AssetType getAssetType() {
        return AssetType.SCHEDULED_EVENT;
    }
}
