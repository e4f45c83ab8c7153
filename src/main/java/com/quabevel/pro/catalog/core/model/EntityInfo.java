package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.EntityType;

/** The identity of a live catalog item at its latest revision. */
public record EntityInfo(EntityId id, EntityId folderId, String name, EntityType entityType, String owner, long revisionId) {
}
