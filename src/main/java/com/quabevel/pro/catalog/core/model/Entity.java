/*
 * Holds the fields that every catalog item shares; subclasses add content or a folder type and
 * name their kind through getEntityType.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.EntityType;

import lombok.Getter;
import lombok.Setter;

/**
 * A catalog item at one revision. revisionId is the revision it was read at (0 before it is first
 * saved); saving stores a new revision.
 */
@Getter
public abstract class Entity {
    private final EntityId id;
    /**
     * Has no setter, so after construction move is the only way to change the parent; the id never
     * changes.
     */
    private EntityId folderId;
    @Setter
    private String name;
    @Setter
    private String owner;
    @Setter
    private long revisionId;

    protected Entity(EntityId id, EntityId folderId, String name, String owner) {
        this.id = id;
        this.folderId = folderId;
        this.name = name;
        this.owner = owner;
    }

    public abstract EntityType getEntityType();

    public void move(EntityId newFolderId) {
        this.folderId = newFolderId;
    }
}
