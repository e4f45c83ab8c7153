/*
 * Copies a subtree in two steps. The root is copied into the target folder under the given name.
 * The descendants are then copied in passes, each child once its original parent has a copy. The
 * old-to-new id map links the copies, and callers save the returned list themselves, in its order.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.EntityIdService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Makes unsaved copies of an item and everything below it, with new ids, for copying and publishing. */
class SubtreeCopier {
    private final CatalogRepository catalogRepository;
    private final EntityIdService entityIdService;

    @Inject
    SubtreeCopier(CatalogRepository catalogRepository, EntityIdService entityIdService) {
        this.catalogRepository = catalogRepository;
        this.entityIdService = entityIdService;
    }

    /**
     * The copy of root (first, named name, of folder type rootType when it is a folder and rootType
     * is given) and of everything below it, parents before children, all owned by owner.
     */
    List<Entity> copy(Entity root, EntityId targetFolderId, String name, FolderType rootType, String owner) {
        // Maps each original id to its copy's id; children find their new parent here by their old
        // folder id.
        Map<EntityId, EntityId> newIds = new HashMap<>();
        List<Entity> copies = new ArrayList<>();
        Entity rootCopy = copyOf(root, entityIdService.generate(), targetFolderId, name, owner);
        if (rootCopy instanceof Folder folder && rootType != null) {
            folder.setFolderType(rootType);
        }
        newIds.put(root.getId(), rootCopy.getId());
        copies.add(rootCopy);
        // The passes below don't rely on the order in which allChildEntities lists the items.
        List<Entity> pending = new ArrayList<>(catalogRepository.allChildEntities(root.getId()));
        // Parents first: an item is copied once its folder has a new id.
        while (!pending.isEmpty()) {
            List<Entity> waiting = new ArrayList<>();
            for (Entity child : pending) {
                // Example: pending is [report under B, B]; pass one finds no copy for B yet,
                // defers the report and copies B; pass two copies the report under B's copy.
                EntityId parent = newIds.get(child.getFolderId());
                if (parent == null) {
                    waiting.add(child);
                    continue;
                }
                Entity copy = copyOf(child, entityIdService.generate(), parent, child.getName(), owner);
                newIds.put(child.getId(), copy.getId());
                copies.add(copy);
            }
            // A pass that copies nothing means some items have no copied parent, so it throws
            // instead of looping forever.
            if (waiting.size() == pending.size()) {
                throw new IllegalStateException("Items below '%s' are not linked to it".formatted(root.getName()));
            }
            pending = waiting;
        }
        return copies;
    }

    /**
     * Builds a new object of the same kind with new id, folder, name and owner. It carries over
     * folder type, content, script type and, for actions, the stored error; any other kind of
     * entity throws.
     */
    private static Entity copyOf(Entity entity, EntityId id, EntityId folderId, String name, String owner) {
        return switch (entity) {
            case Folder folder -> new Folder(id, folderId, name, owner, folder.getFolderType());
            case SqlEntity sql -> new SqlEntity(id, folderId, name, owner, sql.getContent(), sql.getAssetType());
            case ProjectManifest manifest -> new ProjectManifest(id, folderId, name, owner, manifest.getContent());
            case ScheduledEvent event -> new ScheduledEvent(id, folderId, name, owner, event.getContent());
            case ProjectAction action -> {
                ProjectAction copy = new ProjectAction(id, folderId, name, owner, action.getContent());
                copy.setError(action.getError());
                yield copy;
            }
            default -> throw new IllegalStateException("Catalog items of type %s can't be copied".formatted(entity.getEntityType()));
        };
    }
}
