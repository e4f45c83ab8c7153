/*
 * Copies an item and everything below it into a target folder within one transaction. copyEntity
 * checks ids, permissions and containment, then picks the copy's name. If an item with that name
 * already exists in the target, the call fails, or with overwrite set that item is removed through
 * RemoveEntityOperation. SubtreeCopier then builds the copies, owned by the current user, and they
 * are saved in one call. Events and the activity log come after the save. The result carries the
 * top copy and the ids of the other copies and of removed items.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogFolderCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityAddedEvent;
import com.quabevel.pro.catalog.api.exception.CatalogItemAlreadyExistsException;
import com.quabevel.pro.catalog.api.representations.CopyEntityRequest;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.WithAffectedEntities;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.activity.CatalogActivityLogger;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.validation.CatalogConsistencyValidator;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies an item, with everything below it, into a folder; the copies belong to the user. An item
 * of the same name there is replaced only with overwrite.
 */
public class CopyEntityOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;
    private final EntityMapper entityMapper;
    private final CatalogConsistencyValidator consistencyValidator;
    private final CatalogPermissionService catalogPermissionService;
    private final RemoveEntityOperation removeEntityOperation;
    private final SubtreeCopier copier;
    private final CatalogActivityLogger activityLogger;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public CopyEntityOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                               EntityIdService entityIdService, EntityMapper entityMapper,
                               CatalogConsistencyValidator consistencyValidator,
                               @Cached CatalogPermissionService catalogPermissionService,
                               RemoveEntityOperation removeEntityOperation, SubtreeCopier copier,
                               CatalogActivityLogger activityLogger, UserClientService userClientService,
                               EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;
        this.entityMapper = entityMapper;
        this.consistencyValidator = consistencyValidator;
        this.catalogPermissionService = catalogPermissionService;
        this.removeEntityOperation = removeEntityOperation;
        this.copier = copier;
        this.activityLogger = activityLogger;
        this.userClientService = userClientService;
        this.events = events;
    }

    @Transactional
    public WithAffectedEntities<EntityRepresentation> copyEntity(CopyEntityRequest request) {
        String userId = userClientService.existingCurrentUserId();
        // All checks run before anything is locked or removed, so a refused copy changes nothing.
        EntityId sourceId = consistencyValidator.validateSystemFolders(request.entityId());
        EntityId targetId = entityIdService.fromString(request.targetFolderId());
        consistencyValidator.validateFolderIdExists(targetId);
        consistencyValidator.validateCyclicDependency(sourceId, targetId);
        Entity source = catalogEntityService.getExistingEntity(sourceId);
        // Copy rights are checked on the source and edit rights on the target folder; a user may
        // hold one without the other.
        catalogPermissionService.verifyCopyAllowed(source);
        catalogPermissionService.verifyEditAllowed(targetId);
        consistencyValidator.ensureIsNotUsersHomeFolder(source);
        consistencyValidator.validateFolderCanContain(source, targetId);

        // A copy beside its source gets a name of its own.
        String name = targetId.equals(source.getFolderId()) ? "Copy of " + source.getName() : source.getName();
        // Holds the ids removed by an overwrite. It stays empty when the name was free.
        List<EntityId> removedIds = new ArrayList<>();
        // As in CatalogChecks.requireFreeName, the name is locked before the lookup. Here, though,
        // a clash may lead to replacement instead of refusal.
        catalogRepository.lockName(targetId, name);
        Entity existing = catalogRepository.getEntityByName(targetId, name).orElse(null);
        if (existing != null) {
            if (!request.overwrite()) {
                throw new CatalogItemAlreadyExistsException("'%s' already exists in that folder".formatted(name));
            }
            // Overwriting goes through the full remove path, using the existing item's own current
            // revision, and every id it reports is recorded. Example: copying Reports into a
            // folder that already holds Reports, with overwrite set, removes the old Reports and
            // its contents first.
            removedIds.addAll(removeEntityOperation.validateAndRemoveEntity(existing.getId().getUuid(),
                    existing.getRevisionId()));
        }

        // The code treats the first copy as the copy of source itself and the rest as the copies
        // below it.
        List<Entity> copies = copier.copy(source, targetId, name, null, userId);
        // All copies are saved in one call, with a comment naming the source.
        catalogRepository.saveEntity(userId, "Copied from '%s'".formatted(source.getName()), null,
                copies.toArray(Entity[]::new));
        // Events are published only after the save, so listeners never hear of copies that were
        // not stored.
        publishEvents(userId, copies, removedIds);

        // The activity log pairs the source's representation with the new top copy.
        EntityRepresentation copy = entityMapper.toDto(copies.get(0));
        activityLogger.logCatalogEntityCopy(userId, entityMapper.toDto(source), copy);
        // The second list holds the ids of the copies below the top one, the third is always
        // empty, and the fourth holds the ids removed by an overwrite.
        return new WithAffectedEntities<>(copy,
                copies.stream().skip(1).map(e -> e.getId().getUuid()).toList(),
                List.of(),
                removedIds.stream().map(EntityId::getUuid).toList());
    }

    private void publishEvents(String userId, List<Entity> copies, List<EntityId> removedIds) {
        // Deletions are announced first, then the created folders, then the scripts.
        if (!removedIds.isEmpty()) {
            events.publish(new CatalogEntityDeletedEvent(removedIds.stream().map(EntityId::getUuid).toList(), userId));
        }
        // Every copied folder gets a created event, and a copied project folder gets a
        // project-created event as well.
        copies.stream().filter(Folder.class::isInstance).forEach(folder -> {
            events.publish(new CatalogFolderCreatedEvent(folder.getId().getUuid(), userId));
            if (CatalogChecks.isProject(folder)) {
                events.publish(new CatalogProjectCreatedEvent(folder.getId().getUuid(), userId));
            }
        });
        // All copied SqlEntity ids go out in one event. No event is sent when the copy held no
        // scripts.
        List<String> scripts = copies.stream().filter(SqlEntity.class::isInstance).map(e -> e.getId().getUuid()).toList();
        if (!scripts.isEmpty()) {
            events.publish(new CatalogSqlEntityAddedEvent(scripts, userId));
        }
    }
}
