/*
 * Turns catalog operations into activity records of type "catalog" and passes them to
 * ActivityLoggingService. Each public method first gathers display data: the actor's full name
 * from UserClientService, folder names, and the entity's latest version number. It then builds a
 * details object and an ActivityRepresentation with an action string and a readable title. Single
 * activities go through the @Transactional logSingleActivity, except in the NoTx variant, which
 * calls logActivity directly; shares are sent as one batch to logActivitiesTx. A failed user or
 * folder lookup throws, so that logging call records nothing.
 */
package com.quabevel.pro.catalog.core.service.activity;

import com.quabevel.pro.activity.api.ActivityDetails;
import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogHistoryRepository;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.service.activity.details.CatalogItemCopiedDetails;
import com.quabevel.pro.catalog.core.service.activity.details.CatalogItemEditedDetails;
import com.quabevel.pro.catalog.core.service.activity.details.CatalogItemMovedDetails;
import com.quabevel.pro.catalog.core.service.activity.details.CatalogItemSharedDetails;
import com.quabevel.pro.catalog.core.service.activity.details.CatalogItemTypeChangedDetails;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CatalogActivityLoggerImpl implements CatalogActivityLogger {

    /**
     * Set as the type of every activity built in this class.
     */
    public static final String CATALOG_TYPE_LABEL = "catalog";

    private final ActivityLoggingService activityLoggingService;

    private final UserClientService userClientService;

    private final CatalogApplicationService catalogApplicationService;

    private final CatalogRepository catalogRepository;

    private final CatalogHistoryRepository catalogHistoryRepository;

    @Inject
    public CatalogActivityLoggerImpl(final ActivityLoggingService activityLoggingService,
                                     final UserClientService userClientService,
                                     final CatalogApplicationService catalogApplicationService,
                                     final CatalogRepository catalogRepository,
                                     final CatalogHistoryRepository catalogHistoryRepository) {

        this.activityLoggingService = activityLoggingService;
        this.userClientService = userClientService;
        this.catalogApplicationService = catalogApplicationService;
        this.catalogRepository = catalogRepository;
        this.catalogHistoryRepository = catalogHistoryRepository;
    }


    @Override
    public void logCatalogEntityUpdate(
        final String userId,
        final AssetRepresentation originalAsset,
        final AssetRepresentation editedAsset,
        final Map<String, AssetRepresentation> affectedEntities) {
        // A change of asset type takes precedence: only a type_change activity is logged, never an
        // edit, even if content changed as well. Both asset types must be non-null for equals to
        // be called safely.
        if (!originalAsset.getAssetType().equals(editedAsset.getAssetType())) {
            logCatalogAssetTypeChange(userId, editedAsset);
        } else {
            logCatalogEntityEdit(userId, editedAsset, affectedEntities);
        }
    }

    @Override
    public void logCatalogItemContentEdit(String userId, AssetRepresentation mainEditedAsset, Map<String, AssetRepresentation> affectedEntities) {
        // Shares the edit path with logCatalogEntityUpdate when the type is unchanged.
        logCatalogEntityEdit(userId, mainEditedAsset, affectedEntities);
    }

    @Override
    public void logCatalogItemContentEditNoTx(final String userId,
                                              final AssetRepresentation mainEditedAsset,
                                              final Map<String, AssetRepresentation> affectedEntities) {
        // The parent folder must exist, else IllegalArgumentException; both lookups go straight to
        // the repositories.
        final String folderId = mainEditedAsset.getParentFolderId();
        final String folderName = catalogRepository
            .getEntityName(EntityId.fromString(folderId))
            .orElseThrow(() -> new IllegalArgumentException("Folder with id " + folderId + " should exist"));

        final var newEntityVersion = catalogHistoryRepository.latestVersionNumber(EntityId.fromString(mainEditedAsset.getId()));
        // Calls logActivity directly rather than logSingleActivity, so the @Transactional method
        // is not involved on this path.
        activityLoggingService.logActivity(catalogEntityEditActivity(userId, mainEditedAsset, affectedEntities, folderName, newEntityVersion));
    }

    @Override
    public void logCatalogEntityMove(
        final String userId,
        final EntityRepresentation originalAsset,
        final EntityRepresentation movedAsset,
        final String toFolderId,
        final List<EntityRepresentation> updatedEntities) {

        // Read after the move has been saved, so it is the moved entity's latest version.
        final var entityVersion = catalogApplicationService.latestVersionNumber(movedAsset.getId());
        // The source name comes from the original entity's parent and the target name from the
        // moved entity's parent; either lookup throws if the folder has no name.
        final String folderFromName = getFolderName(originalAsset.getParentFolderId());
        final String folderToName = getFolderName(movedAsset.getParentFolderId());

        // Removes the moved entity itself from the affected list, e.g. updated [A(moved), B, C]
        // gives [B, C].
        final List<String> affectedEntityIds = updatedEntities.stream()
            .map(EntityRepresentation::getId)
            .filter(id -> !id.equals(movedAsset.getId()))
            .toList();

        final var details = new CatalogItemMovedDetails(folderFromName, folderToName, affectedEntityIds, entityVersion, movedAsset.getOwner());

        ActivityRepresentation activity = ActivityRepresentation.builder()
            .type(CATALOG_TYPE_LABEL)
            .action("move")
            .actorId(userId)
            .details(details)
            .objectId(movedAsset.getId())
            .title("%s moved catalog item %s to folder %s".formatted(getFullUserName(userId), movedAsset.getName(), folderToName))
            .build();

        logSingleActivity(activity);
    }


    @Override
    public void logCatalogEntityCopy(
        final String userId,
        final EntityRepresentation originalEntity,
        final EntityRepresentation copiedEntity) {
        final String folderFromName = getFolderName(originalEntity.getParentFolderId());
        final String folderToName = getFolderName(copiedEntity.getParentFolderId());

        // The version and objectId refer to the original entity; the copy appears only as an id
        // inside the details.
        final var version = catalogApplicationService.latestVersionNumber(originalEntity.getId());

        final var details = new CatalogItemCopiedDetails(folderFromName, folderToName, copiedEntity.getId(), version,
            originalEntity.getOwner());

        final var activity = ActivityRepresentation.builder()
            .type(CATALOG_TYPE_LABEL)
            .action("copy")
            .actorId(userId)
            .details(details)
            .objectId(originalEntity.getId())
            .title("%s copied catalog item %s from folder %s to folder %s".formatted(getFullUserName(userId), originalEntity.getName(), folderFromName,
                folderToName))
            .build();

        logSingleActivity(activity);
    }

    @Override
    public void logCatalogItemShare(final String userId, final String folderId, final List<String> sharedWithUsers) {
        // Returns before any user or folder lookup, so an empty share does not fail on a missing
        // folder.
        if (sharedWithUsers == null || sharedWithUsers.isEmpty()) {
            return; // nothing to do
        }
        final String folderName = getFolderName(folderId);
        final String actorFullUserName = getFullUserName(userId);

        // Builds one activity per collaborator, all sharing the same title and details object and
        // differing only in targetId; three collaborators give three activities in one
        // logActivitiesTx call, and a duplicate id gives a duplicate activity.
        final List<ActivityRepresentation> activities = new ArrayList<>();
        final String activityTitle = "Item %s was shared with you by %s".formatted(folderName, actorFullUserName);
        CatalogItemSharedDetails activityDetails = new CatalogItemSharedDetails(actorFullUserName, folderName);
        for (String collaborator : sharedWithUsers) {
            ActivityRepresentation activity = ActivityRepresentation.builder()
                .type(CATALOG_TYPE_LABEL)
                .action("share")
                .actorId(userId)
                .objectId(folderId)
                .targetId(collaborator)
                .details(activityDetails)
                .title(activityTitle)
                .build();
            activities.add(activity);
        }
        activityLoggingService.logActivitiesTx(activities);
    }

    /**
     * Resolves the folder name and version through CatalogApplicationService; compare
     * logCatalogItemContentEditNoTx, which uses the repositories.
     */
    private void logCatalogEntityEdit(final String userId, final EntityRepresentation editedEntity, final Map<String, AssetRepresentation> affectedEntities) {
        final String folderName = getFolderName(editedEntity.getParentFolderId());

        final var newEntityVersion = catalogApplicationService.latestVersionNumber(editedEntity.getId());

        logSingleActivity(catalogEntityEditActivity(userId, editedEntity, affectedEntities, folderName, newEntityVersion));
    }

    private ActivityRepresentation catalogEntityEditActivity(
        String userId,
        EntityRepresentation editedEntity,
        Map<String, AssetRepresentation> affectedEntities,
        String folderName, long newEntityVersion) {
        // Copies the keys into a mutable list, then drops the edited entity's own id; e.g. keys
        // {X, Y} while editing X give [Y], and if the id is absent nothing is removed. The order
        // follows the map's key iteration.
        var affectedEntityIds = new ArrayList<>(affectedEntities.keySet());
        affectedEntityIds.remove(editedEntity.getId());
        ActivityDetails activityDetails = new CatalogItemEditedDetails(affectedEntityIds, newEntityVersion, editedEntity.getOwner());
        return ActivityRepresentation.builder()
            .type(CATALOG_TYPE_LABEL)
            .action("edit")
            .actorId(userId)
            .objectId(editedEntity.getId())
            .details(activityDetails)
            .title("%s edited catalog item %s in folder %s".formatted(getFullUserName(userId), editedEntity.getName(), folderName))
            .build();
    }

    private void logCatalogAssetTypeChange(final String userId, final EntityRepresentation updatedEntity) {
        // The cast relies on callers passing an AssetRepresentation; any other
        // EntityRepresentation would throw ClassCastException.
        var asset = (AssetRepresentation) updatedEntity;
        var assetVersion = catalogApplicationService.latestVersionNumber(asset.getId());
        // Records the new asset type only; the title also shows that type's title.
        var activityDetails = new CatalogItemTypeChangedDetails(asset.getAssetType(), assetVersion, asset.getOwner());
        ActivityRepresentation activity = ActivityRepresentation.builder()
            .type(CATALOG_TYPE_LABEL)
            .action("type_change")
            .actorId(userId)
            .objectId(updatedEntity.getId())
            .title("%s changed catalog item %s to type %s".formatted(getFullUserName(userId),
                asset.getName(), asset.getAssetType().getTitle()))
            .details(activityDetails)
            .build();

        logSingleActivity(activity);
    }

    @Transactional
    public void logSingleActivity(ActivityRepresentation activity) {
        activityLoggingService.logActivity(activity);
    }

    private String getFullUserName(String userId) {
        // A missing user is an IllegalStateException; the result is "first last" from the personal
        // data.
        UserRepresentation user = userClientService.getUser(userId)
            .orElseThrow(() -> new IllegalStateException("User who performed catalog edit should exist."));
        return "%s %s".formatted(
            user.getPersonalData().getFirstName(),
            user.getPersonalData().getLastName());
    }

    private String getFolderName(String id) {
        // Resolves any asset id via getAssetName; a missing name throws IllegalArgumentException
        // with the id in the message.
        return catalogApplicationService.getAssetName(id)
            .orElseThrow(() -> new IllegalArgumentException("Folder with id " + id + " should exist"));
    }
}
