/*
 * Moves a catalog entity into another folder and reports the result. moveEntity first loads the
 * entity as it was, then calls the @Transactional moveEntityAndUpdatedRelated. That method
 * validates the move, removes a same-named entry at the destination when overwrite is set,
 * refactors dependent SQL entities, moves and saves. Its result comes back as a vavr Tuple3 of
 * moved entity, modified entities and removed ids. Only after that step returns does moveEntity
 * publish events and log the move activity, then return the moved entity with the ids of updated
 * and removed entities.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogEntityMovedEvent;
import com.quabevel.pro.catalog.api.event.CatalogScheduledEventUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityUpdatedEvent;
import com.quabevel.pro.catalog.api.exception.CatalogItemAlreadyExistsException;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.ScheduledEventRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.WithAffectedEntities;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.activity.CatalogActivityLogger;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.refactoring.RefactoringService;
import com.quabevel.pro.catalog.core.service.validation.CatalogConsistencyValidator;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import io.vavr.Tuple;
import io.vavr.Tuple3;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MoveEntityOperation {

    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityMapper entityMapper;
    private final CatalogConsistencyValidator consistencyValidator;
    private final EntityIdService entityIdService;
    private final CatalogPermissionService catalogPermissionService;
    private final RefactoringService refactoringService;
    private final RemoveEntityOperation removeEntityOperation;
    private final UserClientService userService;
    private final EventPublisher events;
    private final CatalogActivityLogger catalogActivityLogger;

    @Inject
    public MoveEntityOperation(
        CatalogRepository catalogRepository,
        CatalogEntityService catalogEntityService,
        EntityMapper entityMapper,
        CatalogConsistencyValidator consistencyValidator,
        EntityIdService entityIdService,
        UserClientService userService,
        EventPublisher events,
        @Cached CatalogPermissionService catalogPermissionService,
        RefactoringService refactoringService,
        RemoveEntityOperation removeEntityOperation,
        CatalogActivityLogger catalogActivityLogger) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityMapper = entityMapper;
        this.consistencyValidator = consistencyValidator;
        this.entityIdService = entityIdService;
        this.userService = userService;
        this.events = events;
        this.catalogPermissionService = catalogPermissionService;
        this.refactoringService = refactoringService;
        this.removeEntityOperation = removeEntityOperation;
        this.catalogActivityLogger = catalogActivityLogger;
    }


    public WithAffectedEntities<EntityRepresentation> moveEntity(
        String id, String toFolderId, boolean overwrite) {

        // Resolves the current user, which must exist; the id is used for saving, events and the
        // activity.
        final String userId = userService.existingCurrentUserId();

        // Loaded before the move so the activity logger sees the original parent folder.
        var originalEntity = getEntity(id);

        return moveEntityAndUpdatedRelated(id, toFolderId, userId, overwrite)
            .apply(
                (movedEntity, updatedEntities, removedEntityIds) -> {
                    publishEvents(userId, movedEntity, updatedEntities, removedEntityIds);

                    catalogActivityLogger.logCatalogEntityMove(userId, originalEntity, movedEntity, toFolderId, updatedEntities);

                    // No created ids; the updated ids include the moved entity itself, because the
                    // modified list starts with it.
                    return new WithAffectedEntities<>(
                            movedEntity,
                            List.of(),
                            updatedEntities.stream().map(EntityRepresentation::getId).collect(Collectors.toList()),
                            removedEntityIds.stream().map(EntityId::getUuid).collect(Collectors.toList()));
                });
    }

    @Transactional
    EntityRepresentation getEntity(String id) {
        return entityMapper.toDto(catalogEntityService.getExistingEntity(EntityId.fromString(id)));
    }

    @Transactional
    Tuple3<EntityRepresentation, List<EntityRepresentation>, List<EntityId>> moveEntityAndUpdatedRelated(
        String id,
        String toFolderId,
        String userId,
        boolean overwrite) {
        // All id and folder checks run before the entity is loaded, so an invalid id or target
        // fails early.
        var entityId = consistencyValidator.validateSystemFolders(id);
        EntityId toId = entityIdService.fromString(toFolderId);
        consistencyValidator.validateFolderIdExists(toId);
        consistencyValidator.validateCyclicDependency(entityId, toId);

        Entity entity = catalogEntityService.getExistingEntity(entityId);

        consistencyValidator.ensureEntityIsMovable(entity);
        consistencyValidator.validateDestinationFolder(entity, toId);
        // Edit permission is required on both the entity and the destination folder.
        catalogPermissionService.verifyEditAllowed(entity);
        catalogPermissionService.verifyEditAllowed(toId);
        consistencyValidator.validateFolderCanContain(entity, toId);
        consistencyValidator.ensureIsNotUsersHomeFolder(entity);
        consistencyValidator.ensureNotMigratingWorkspacesWithProjectHub(entity.getId(), toId);

        // Runs before refactoring and saving: a name clash without overwrite throws
        // CatalogItemAlreadyExistsException with nothing changed; with overwrite, the clashing
        // entity is removed in this same call.
        List<EntityId> removedEntityIds = validateItemAlreadyExists(entity, toId, overwrite);

        // Called before entity.move(toId), so the entity still has its old folder while
        // refactoring runs; the name is passed unchanged because only the folder changes.
        Collection<SqlEntity> refactoredEntities = refactoringService.refactor(entity, entity.getName(), toId);

        entity.move(toId);
        // If the moved entity is SQL and was itself refactored, its new content is copied onto the
        // instance about to be saved.
        updatedEntityAfterRefactor(entity, refactoredEntities);

        // The moved entity comes first, followed by refactored entities minus any copy of the
        // moved one, so it is saved only once.
        Entity[] entities = Stream.concat(Stream.of(entity),
            refactoredEntities.stream().filter(re -> !re.getId().equals(entity.getId()))).toArray(Entity[]::new);
        catalogRepository.saveEntity(userId, entities);
        // Child SQL entities are read after the save and reported as modified, but are not saved
        // here; e.g. moving a folder reports the SQL files inside it.
        Collection<SqlEntity> childSqlEntities = catalogEntityService.sqlEntities(catalogRepository.allChildEntities(entityId));

        EntityRepresentation entityDto = entityMapper.toDto(entity);

        List<EntityRepresentation> modifiedEntities =
            Stream.concat(Stream.of(entities), childSqlEntities.stream()).map(entityMapper::toDto).toList();

        return Tuple.of(entityDto, modifiedEntities, removedEntityIds);
    }

    private void publishEvents(String userId,
                               EntityRepresentation movedEntity,
                               List<EntityRepresentation> updatedEntities,
                               List<EntityId> removedEntityIds) {
        // The moved event is always published; the others only when their lists are non-empty.
        events.publish(new CatalogEntityMovedEvent(movedEntity.getId(), userId));
        HashMap<String, Long> sqlIds = new HashMap<>();
        ArrayList<String> scheduledEventIds = new ArrayList<>();

        // SQL entities are keyed by id with their revision id; scheduled events are collected by
        // id; other types get no update event.
        for (EntityRepresentation entity : updatedEntities) {
            if (entity instanceof SqlEntityRepresentation) {
                sqlIds.put(entity.getId(), entity.getRevisionId());
            } else if (entity instanceof ScheduledEventRepresentation) {
                scheduledEventIds.add(entity.getId());
            }
        }
        if (!sqlIds.isEmpty()) {
            events.publish(new CatalogSqlEntityUpdatedEvent(sqlIds, userId));
        }
        if (!scheduledEventIds.isEmpty()) {
            events.publish(new CatalogScheduledEventUpdatedEvent(scheduledEventIds, userId));
        }
        // Non-empty only when overwrite removed a same-named entry at the destination.
        if (!removedEntityIds.isEmpty()) {
            events.publish(new CatalogEntityDeletedEvent(removedEntityIds.stream().map(EntityId::getUuid).toList(), userId));
        }
    }

    private List<EntityId> validateItemAlreadyExists(Entity e, EntityId folderId, boolean overwrite) {
        // Matches by the entity's current name inside the destination folder.
        Entity entityByName = catalogRepository.getEntityByName(folderId, e.getName()).orElse(null);
        if (entityByName == null) {
            return List.of();
        }
        if (!overwrite) {
            throw new CatalogItemAlreadyExistsException("Name already exists.");
        }
        // Removes the clashing entity using its current revision id and returns an unmodifiable
        // copy of the removed ids.
        return List.copyOf(removeEntityOperation.validateAndRemoveEntity(
                entityByName.getId().getUuid(),
                entityByName.getRevisionId()));
    }

    private static void updatedEntityAfterRefactor(Entity entity, Collection<SqlEntity> refactoredEntities) {
        // Matches the refactored copy by id; if none matches, the entity's content is left as is.
        if (entity instanceof SqlEntity) {
            refactoredEntities.stream()
                .filter(refactoredEntity -> refactoredEntity.getId().equals(entity.getId()))
                .findFirst()
                .ifPresent(sqlEntity -> ((SqlEntity) entity).setContent(sqlEntity.getContent()));
        }
    }
}
