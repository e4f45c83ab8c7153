/*
 * Converts a linked node tree into a project tree by recursion, keeping id, name and kinds at each
 * level and dropping owner, parent, revision and access level.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogProjectTreeRepresentation;

import jakarta.inject.Singleton;

@Singleton
public class ProjectTreeMapper {

    public CatalogProjectTreeRepresentation toRepresentation(CatalogNodeRepresentation node) {
        if (node == null) {
            return null;
        }
        // Recursion depth equals tree depth, and getChildren must not return null.
        return new CatalogProjectTreeRepresentation(node.getId(), node.getName(), node.getEntityType(),
                node.getFolderType(), node.getAssetType(),
                node.getChildren().stream().map(this::toRepresentation).toList());
    }
}
