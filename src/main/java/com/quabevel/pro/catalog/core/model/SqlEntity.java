/*
 * The single entity type SQL_ENTITY covers several asset kinds, chosen per instance by the
 * settable assetType.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

/** A SQL or CSL script, with how often and when it last ran. */
@Getter
public class SqlEntity extends Asset<String> implements TextualAsset {
    @Setter
    private AssetType assetType;
    /**
     * Zero and null until a run is recorded or stored values are restored.
     */
    private long executionCount;
    private Instant lastExecutedAt;

    public SqlEntity(EntityId id, EntityId folderId, String name, String owner, String content, AssetType assetType) {
        super(id, folderId, name, owner, content);
        this.assetType = assetType;
    }

    @Override
    public EntityType getEntityType() {
        return EntityType.SQL_ENTITY;
    }

    /**
     * Counts one more run and keeps the given time: a count restored as 4 becomes 5, and
     * lastExecutedAt is replaced even when the new time is older.
     */
    public void updateExecutionStats(Instant executedAt) {
        executionCount++;
        lastExecutedAt = executedAt;
    }

    /** Restores the stored statistics when the entity is read. */
    public void setExecutionStats(long count, Instant lastExecuted) {
        this.executionCount = count;
        this.lastExecutedAt = lastExecuted;
    }
}
