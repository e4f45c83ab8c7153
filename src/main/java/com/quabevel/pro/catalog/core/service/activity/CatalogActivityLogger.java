/*
 * Declares the operations that record catalog changes as user-visible activity: updates, content
 * edits, moves, copies and shares. Each method takes the acting user's id and representations of
 * the entities involved.
 */
package com.quabevel.pro.catalog.core.service.activity;

import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;

import java.util.List;
import java.util.Map;

public interface CatalogActivityLogger {

    void logCatalogEntityUpdate(
        String userId,
        AssetRepresentation originalAsset,
        AssetRepresentation editedAsset,
        Map<String, AssetRepresentation> affectedEntities);

    void logCatalogItemContentEdit(
        String userId,
        AssetRepresentation mainEditedAsset,
        Map<String, AssetRepresentation> affectedEntities);

    /**
     * Same inputs as logCatalogItemContentEdit, but the implementation reads the folder name and
     * version through the repositories instead of the application service.
     */
    void logCatalogItemContentEditNoTx(
        String userId,
        AssetRepresentation mainEditedAsset,
        Map<String, AssetRepresentation> affectedEntities);

    void logCatalogEntityMove(
        String userId,
        EntityRepresentation originalAsset,
        EntityRepresentation movedAsset,
        String toFolderId,
        List<EntityRepresentation> updatedEntities);

    void logCatalogEntityCopy(
        String userId,
        EntityRepresentation originalEntity,
        EntityRepresentation copiedEntity);

    void logCatalogItemShare(String userId, String folderId, List<String> sharedWithUsers);
}
