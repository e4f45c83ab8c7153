/*
 * Moves the old user's home-folder content into a new folder in the target home and merges the old
 * scheduled events into the target's scheduled-events folder. Ownership of every other item the
 * old user owned passes to the new user. All new and changed entities collect in one map and are
 * saved with a single saveEntity call. After that the emptied old home is removed and a moved
 * event is raised per entity.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.event.CatalogEntityMovedEvent;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Hands a user's catalog over to another user: the content of the home folder moves into a folder
 * named after the old user in the new user's home (scheduled events into the new user's
 * scheduled-events folder), the old home goes, and everything the old user owned gets the new owner.
 */
public class TransferEntitiesOperation {
    /**
     * Name given to a scheduled-events folder created in the target home.
     */
    private static final String SCHEDULED_EVENTS_NAME = "Scheduled Events";

    private final CatalogRepository catalogRepository;
    private final EntityIdService entityIdService;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public TransferEntitiesOperation(CatalogRepository catalogRepository, EntityIdService entityIdService,
                                     UserClientService userClientService, EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.entityIdService = entityIdService;
        this.userClientService = userClientService;
        this.events = events;
    }

    /**
     * Rejects a transfer to the same id or to an id the user service doesn't know;
     * transferEntities calls it first.
     */
    public void validate(String userId, String targetUserId) {
        if (userId.equals(targetUserId)) {
            throw new ValidationException("Assets can't be transferred to the same user");
        }
        if (userClientService.getUser(targetUserId).isEmpty()) {
            throw new ValidationException("Cannot find user with id '%s'".formatted(targetUserId));
        }
    }

    public void transferEntities(String userId, String newUserId, String username, String newUsername) {
        validate(userId, newUserId);
        // The acting user signs the revision and the events, separate from both users involved.
        String actor = userClientService.existingCurrentUserId();
        // Insertion order puts new folders before the items moved into them in the save, and the
        // id keys keep each entity once.
        Map<EntityId, Entity> changed = new LinkedHashMap<>();
        // Homes are found by username under the users folder, not by user id.
        Optional<Folder> sourceHome = home(username);
        if (sourceHome.isPresent()) {
            // Without a target home one is created in memory and saved with the rest.
            Folder targetHome = home(newUsername).orElseGet(() -> newHome(newUserId, newUsername, changed));
            Folder transferred = new Folder(entityIdService.generate(), targetHome.getId(), freeName(targetHome, username),
                    newUserId, FolderType.REGULAR);
            changed.put(transferred.getId(), transferred);
            EntityId targetEvents = scheduledEventsFolder(targetHome, newUserId, changed);
            // The old scheduled-events folder itself stays in the old home and goes with it; only
            // its events move.
            for (Entity child : catalogRepository.directChildEntities(sourceHome.get().getId())) {
                if (child instanceof Folder folder && folder.getFolderType() == FolderType.SCHEDULED_EVENTS) {
                    catalogRepository.directChildEntities(folder.getId()).forEach(event -> {
                        event.move(targetEvents);
                        changed.put(event.getId(), event);
                    });
                } else {
                    child.move(transferred.getId());
                    changed.put(child.getId(), child);
                }
            }
        }
        // With a source home, the home and its scheduled-events folder keep their owner since they
        // are removed; without one, everything owned by userId gets the new owner. Taking the
        // instance from changed keeps a move and an owner change on the same object.
        for (Entity owned : catalogRepository.allEntitiesOwnedByUser(userId)) {
            if (sourceHome.map(home -> !home.getId().equals(owned.getId()) && !isScheduledEventsOf(home, owned)).orElse(true)) {
                Entity entity = changed.getOrDefault(owned.getId(), owned);
                entity.setOwner(newUserId);
                changed.put(entity.getId(), entity);
            }
        }
        if (!changed.isEmpty()) {
            catalogRepository.saveEntity(actor, "Transferred from '%s' to '%s'".formatted(username, newUsername), null,
                    changed.values().toArray(Entity[]::new));
        }
        // Runs after the save, so the home is removed only once its content has been moved out.
        sourceHome.ifPresent(home -> catalogRepository.removeEntity(home,
                "Home folder of '%s' transferred to '%s'".formatted(username, newUsername)));
        // Entities directly in the users folder, such as a newly created home, get no moved event.
        changed.values().stream()
                .filter(entity -> !Folder.USERS_FOLDER_ENTITY_ID.equals(entity.getFolderId()))
                .forEach(entity -> events.publish(new CatalogEntityMovedEvent(entity.getId().getUuid(), actor)));
    }

    /**
     * Only a folder flagged as a user home counts; another item with that name yields empty.
     */
    private Optional<Folder> home(String username) {
        return catalogRepository.getEntityByName(Folder.USERS_FOLDER_ENTITY_ID, username)
                .filter(Folder.class::isInstance)
                .map(Folder.class::cast)
                .filter(Folder::getIsUserHomeFolder);
    }

    private Folder newHome(String userId, String username, Map<EntityId, Entity> changed) {
        Folder home = new Folder(entityIdService.generate(), Folder.USERS_FOLDER_ENTITY_ID, username, userId,
                FolderType.USER_HOME);
        changed.put(home.getId(), home);
        return home;
    }

    /**
     * Reuses the first SCHEDULED_EVENTS folder directly in the home, or creates one owned by owner
     * and adds it to changed.
     */
    private EntityId scheduledEventsFolder(Folder home, String owner, Map<EntityId, Entity> changed) {
        return catalogRepository.directChildEntities(home.getId()).stream()
                .filter(e -> e instanceof Folder folder && folder.getFolderType() == FolderType.SCHEDULED_EVENTS)
                .map(Entity::getId)
                .findFirst()
                .orElseGet(() -> {
                    Folder events = new Folder(entityIdService.generate(), home.getId(), SCHEDULED_EVENTS_NAME, owner,
                            FolderType.SCHEDULED_EVENTS);
                    changed.put(events.getId(), events);
                    return events.getId();
                });
    }

    private boolean isScheduledEventsOf(Folder home, Entity entity) {
        return home.getId().equals(entity.getFolderId())
                && entity instanceof Folder folder && folder.getFolderType() == FolderType.SCHEDULED_EVENTS;
    }

    /** The name, or the name with the first free number after it. */
    private String freeName(Folder folder, String name) {
        // Example: with 'alice' and 'alice 2' taken in the folder, the loop tries 'alice 2', then
        // 'alice 3', and returns 'alice 3'. Only saved entities are checked.
        String candidate = name;
        for (int i = 2; catalogRepository.getEntityByName(folder.getId(), candidate).isPresent(); i++) {
            candidate = "%s %d".formatted(name, i);
        }
        return candidate;
    }
}
