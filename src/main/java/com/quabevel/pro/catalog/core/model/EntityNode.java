/*
 * Immutable flat record of one item, with the parent link in folderId; Lombok's Value makes every
 * field private and final and adds getters, equals and hashCode.
 */
package com.quabevel.pro.catalog.core.model;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;

import lombok.Value;

/** A catalog item without its content, as the tree is built from; folderType or assetType is null. */
@Value
public class EntityNode {
    EntityId id;
    EntityId folderId;
    String name;
    EntityType entityType;
    String owner;
    long revisionId;
    AssetType assetType;
    FolderType folderType;
}
