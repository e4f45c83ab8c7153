/*
 * Creates one asset in a folder. createAsset wraps createAssetNoTx in a transaction.
 * createAssetNoTx accepts only a SqlEntityCommand, validates the name, checks edit rights, and
 * claims a free name in the parent. It then builds the asset whose class follows the command's
 * asset type, saves it and publishes events. The events depend on the asset's class. An asset
 * whose folder lies in a project also triggers a project-update event.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.commands.AssetCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.event.CatalogProjectManifestAddedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogScheduledEventUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityAddedEvent;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;

/** Creates an asset in a folder; the command's asset type decides the kind of asset. */
public class CreateAssetOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;
    private final AssetMapper assetMapper;
    private final CatalogPermissionService catalogPermissionService;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public CreateAssetOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                EntityIdService entityIdService, AssetMapper assetMapper,
                                @Cached CatalogPermissionService catalogPermissionService,
                                UserClientService userClientService, EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;
        this.assetMapper = assetMapper;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.events = events;
    }

    @Transactional
    public <T extends AssetRepresentation> T createAsset(AssetCommand command) {
        return createAssetNoTx(command);
    }

    /** For callers that already run in a transaction. */
    public <T extends AssetRepresentation> T createAssetNoTx(AssetCommand command) {
        // Any other AssetCommand fails with IllegalArgumentException before the user or the parent
        // is looked up.
        if (!(command instanceof SqlEntityCommand sql)) {
            throw new IllegalArgumentException("Unsupported asset command " + command.getClass().getSimpleName());
        }
        String userId = userClientService.existingCurrentUserId();
        CatalogChecks.validateName(sql.name());
        EntityId parentId = entityIdService.fromString(sql.parentId());
        Folder parent = catalogEntityService.getExistingFolderById(parentId);
        catalogPermissionService.verifyEditAllowed(parent);
        // The free-name check comes after the permission check, so a user without edit rights is
        // refused on rights rather than on a clash.
        CatalogChecks.requireFreeName(catalogRepository, parentId, sql.name());

        EntityId id = entityIdService.generate();
        // Example: type CSL gives a SqlEntity that keeps CSL as its type, while PROJECT_MANIFEST
        // gives a ProjectManifest with the content as given. Any other type is refused only after
        // the name was locked.
        Asset<String> asset = switch (sql.assetType()) {
            case SQL, CSL -> new SqlEntity(id, parentId, sql.name(), userId, sql.content(), sql.assetType());
            case PROJECT_MANIFEST -> new ProjectManifest(id, parentId, sql.name(), userId, sql.content());
            case PROJECT_ACTION -> new ProjectAction(id, parentId, sql.name(), userId, sql.content());
            case SCHEDULED_EVENT -> new ScheduledEvent(id, parentId, sql.name(), userId, sql.content());
            default -> throw new BusinessRuleViolatedException("Assets of type %s can't be created".formatted(sql.assetType()));
        };
        // The command's comment becomes the save comment for this asset.
        catalogRepository.saveEntity(userId, sql.comment(), null, asset);
        publishEvents(asset, userId);
        return assetMapper.toDto(asset);
    }

    private void publishEvents(Asset<String> asset, String userId) {
        String id = asset.getId().getUuid();
        // ProjectAction falls to the empty default branch, so it gets no type-specific event.
        switch (asset) {
            case SqlEntity ignored -> events.publish(new CatalogSqlEntityAddedEvent(List.of(id), userId));
            case ProjectManifest ignored -> events.publish(new CatalogProjectManifestAddedEvent(id, userId));
            case ScheduledEvent ignored -> events.publish(new CatalogScheduledEventUpdatedEvent(List.of(id), userId));
            default -> {
            }
        }
        // isInProject also checks the asset's own folder, so an asset placed directly in a project
        // folder triggers the update.
        if (CatalogChecks.isInProject(catalogRepository, asset.getFolderId())) {
            events.publish(new CatalogProjectUpdateEvent(Set.of(id), userId));
        }
    }
}
