/*
 * Removes a catalog item after consistency, permission and revision checks, then raises deletion
 * events; removeEntitiesByUserId sweeps everything a user owns the same way. Each removal first
 * deletes the comments on the item and on all its descendants. It then removes the subtree through
 * CatalogRepository and drops the cached permissions of every removed id. Events are raised by the
 * public entry points, not by validateAndRemoveEntity, so a caller using that method directly
 * publishes its own.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.comment.api.CommentApplicationService;
import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectUpdateEvent;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.validation.CatalogConsistencyValidator;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Removes a catalog item with everything below it; the history keeps the removed revisions. */
public class RemoveEntityOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final CatalogConsistencyValidator consistencyValidator;
    private final CatalogPermissionService catalogPermissionService;
    private final UserClientService userClientService;
    private final EventPublisher events;
    private final CommentApplicationService commentApplicationService;

    @Inject
    public RemoveEntityOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                 CatalogConsistencyValidator consistencyValidator,
                                 @Cached CatalogPermissionService catalogPermissionService,
                                 UserClientService userClientService, EventPublisher events,
                                 CommentApplicationService commentApplicationService) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.consistencyValidator = consistencyValidator;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.events = events;
        this.commentApplicationService = commentApplicationService;
    }

    @Transactional
    public void removeEntity(String id, long revisionId) {
        removeEntityNoTx(id, revisionId);
    }

    /** For callers that already run in a transaction. */
    public void removeEntityNoTx(String id, long revisionId) {
        // The user id, project membership and entity are read before removal, while the item is
        // still in the catalog to be looked up.
        String userId = userClientService.existingCurrentUserId();
        boolean inProject = CatalogChecks.isInProject(catalogRepository, EntityId.fromString(id));
        Entity entity = catalogEntityService.getExistingEntity(EntityId.fromString(id));
        Collection<EntityId> removed = validateAndRemoveEntity(id, revisionId);
        // The removed item is the only root here, so a CatalogProjectDeletedEvent follows only
        // when the item itself is a project.
        publishEvents(userId, List.of(entity), removed);
        // An item inside a project tells the project it changed; a removed project gets the
        // deleted event instead.
        if (inProject && !CatalogChecks.isProject(entity)) {
            events.publish(new CatalogProjectUpdateEvent(Set.of(id), userId));
        }
    }

    /**
     * Checks that the item may go and is still at revisionId, removes it and returns the ids of
     * everything removed; publishing the events is the caller's.
     */
    public Collection<EntityId> validateAndRemoveEntity(String id, long revisionId) {
        // validateSystemFolders yields the parsed id that the remaining checks use.
        EntityId entityId = consistencyValidator.validateSystemFolders(id);
        Entity entity = catalogEntityService.getExistingEntity(entityId);
        consistencyValidator.ensureIsNotUsersHomeFolder(entity);
        catalogPermissionService.verifyRemoveAllowed(entity);
        // The revision check comes after the permission check, so a user without rights gets the
        // permission failure even with a stale revision.
        CatalogChecks.requireRevision(entity, revisionId);
        return remove(entity);
    }

    /** Removes everything the user owns, their home folder too. */
    @Transactional
    public void removeEntitiesByUserId(String userId) {
        List<Entity> owned = new ArrayList<>(catalogRepository.allEntitiesOwnedByUser(userId));
        List<EntityId> removed = new ArrayList<>();
        // Skipping relies on the ids returned by earlier removals, so an owned folder listed
        // before its owned children removes them in one go; a child listed first is removed on its
        // own before its folder. The contains check scans the list, so cost grows with the square
        // of the number of items.
        for (Entity entity : owned) {
            // An item below an item removed before is gone already.
            if (!removed.contains(entity.getId())) {
                removed.addAll(remove(entity));
            }
        }
        // Events name the current user, not userId, and every owned item that is a project gets a
        // deleted event, whether it was a root or removed inside another item.
        publishEvents(userClientService.existingCurrentUserId(), owned, removed);
    }

    /**
     * Collects the uuids of the entity and all its descendants into a set, so each appears once.
     */
    private Collection<EntityId> remove(Entity entity) {
        // The comments go first: deleting them checks that the user can still see their assets.
        Set<String> ids = Stream.concat(Stream.of(entity), catalogRepository.allChildEntities(entity.getId()).stream())
                .map(e -> e.getId().getUuid())
                .collect(Collectors.toSet());
        commentApplicationService.deleteComments(ids, userClientService.existingCurrentUserId());
        // The ids the repository reports as removed drive both the permission cleanup and the
        // events.
        Collection<EntityId> removed = catalogRepository.removeEntity(entity, "Removed '%s'".formatted(entity.getName()));
        removed.forEach(id -> catalogPermissionService.clearEntityPermissions(id.getUuid()));
        return removed;
    }

    private void publishEvents(String userId, Collection<Entity> roots, Collection<EntityId> removed) {
        // No removal means no events at all, not even for a project root.
        if (removed.isEmpty()) {
            return;
        }
        roots.stream()
                .filter(CatalogChecks::isProject)
                .forEach(project -> events.publish(new CatalogProjectDeletedEvent(project.getId().getUuid(), userId)));
        // A single event lists every removed id.
        events.publish(new CatalogEntityDeletedEvent(removed.stream().map(EntityId::getUuid).toList(), userId));
    }
}
