/*
 * Each public method checks one rule about where an item may go and throws
 * BusinessRuleViolatedException when it fails. The exception is validateFolderIdExists, which
 * throws ValidationException. Callers choose the checks and their order. The checks read the tree
 * through CatalogRepository's parent and child lookups, and cycle detection is left to
 * CatalogQueryService.
 */
package com.quabevel.pro.catalog.core.service.validation;

import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogQueryService;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** The rules that keep the catalog's tree sound when items move. */
public class CatalogConsistencyValidator {
    /** Legacy workspace folder id */
    private static final EntityId LEGACY_FOLDER_ID = new EntityId("168d6838-1274-4217-8657-80a23c16552b");
    /**
     * The legacy folder is refused by validateSystemFolders like the others, but
     * validateDestinationFolder still lets items go into it.
     */
    private static final Set<EntityId> SYSTEM_FOLDERS = Set.of(Folder.ROOT_FOLDER_ENTITY_ID, Folder.USERS_FOLDER_ENTITY_ID,
            Folder.PROJECT_HUB_FOLDER_ENTITY_ID, LEGACY_FOLDER_ID);

    private final CatalogRepository catalogRepository;
    private final CatalogQueryService catalogQueryService;

    @Inject
    public CatalogConsistencyValidator(CatalogRepository catalogRepository, CatalogQueryService catalogQueryService) {
        this.catalogRepository = catalogRepository;
        this.catalogQueryService = catalogQueryService;
    }

    /** The id of an item that is not one of the catalog's own folders. */
    public EntityId validateSystemFolders(String id) {
        // Returns the parsed id so the caller can reuse it once the check passes.
        EntityId entityId = EntityId.fromString(id);
        if (SYSTEM_FOLDERS.contains(entityId)) {
            throw new BusinessRuleViolatedException("System folders can't be changed");
        }
        return entityId;
    }

    public void validateFolderIdExists(EntityId folderId) {
        // A missing id and an id naming a non-folder both fail here.
        if (catalogRepository.getEntityById(folderId).filter(Folder.class::isInstance).isEmpty()) {
            throw new ValidationException("Cannot find folder with id '%s'".formatted(folderId));
        }
    }

    /** A folder can't go into itself or below itself. */
    public void validateCyclicDependency(EntityId entityId, EntityId targetFolderId) {
        // This only turns the query service's answer into the error.
        if (catalogQueryService.isCyclicDependencyExists(entityId, targetFolderId)) {
            throw new BusinessRuleViolatedException("A folder can't be moved into itself or into a folder inside it");
        }
    }

    /** Home folders, their scheduled-events folders and the project hub's own folders stay where they are. */
    public void ensureEntityIsMovable(Entity entity) {
        // A folder of any other type passes, and so does any non-folder that is not a manifest.
        if (entity instanceof Folder folder && EnumSet.of(FolderType.USER_HOME, FolderType.SCHEDULED_EVENTS,
                FolderType.PUBLISHED_PROJECT).contains(folder.getFolderType())) {
            throw new BusinessRuleViolatedException("Folder '%s' can't be moved".formatted(entity.getName()));
        }
        if (entity instanceof ProjectManifest) {
            throw new BusinessRuleViolatedException("A project's manifest can't be moved");
        }
    }

    /** Nothing goes into the catalog's root, the Users folder or the project hub directly. */
    public void validateDestinationFolder(Entity entity, EntityId targetFolderId) {
        if (SYSTEM_FOLDERS.contains(targetFolderId) && !LEGACY_FOLDER_ID.equals(targetFolderId)) {
            throw new BusinessRuleViolatedException("Items can't be put directly into a system folder");
        }
        // An item with no parent folder never fails this check.
        if (entity.getFolderId() != null && entity.getFolderId().equals(targetFolderId)) {
            throw new BusinessRuleViolatedException("'%s' is already in that folder".formatted(entity.getName()));
        }
    }

    /**
     * Projects don't nest, scheduled events live in a scheduled-events folder, and project actions
     * stay inside a project.
     */
    public void validateFolderCanContain(Entity entity, EntityId targetFolderId) {
        // The destination comes first and its ancestors after it. findFirst below therefore tests
        // the destination itself, while the anyMatch checks cover the whole chain.
        Collection<Entity> target = Stream.concat(catalogRepository.getEntityById(targetFolderId).stream(),
                catalogRepository.allParentFolders(targetFolderId).stream()).toList();
        if (entity instanceof Folder folder && folder.getFolderType() == FolderType.PROJECT
                && target.stream().anyMatch(CatalogConsistencyValidator::isProject)) {
            throw new BusinessRuleViolatedException("A project can't be put inside another project");
        }
        // containsProject loads every descendant folder and runs before the destination test, so
        // moving a large folder pays that cost even when no project lies near the destination.
        if (entity instanceof Folder && containsProject(entity)
                && target.stream().anyMatch(CatalogConsistencyValidator::isProject)) {
            throw new BusinessRuleViolatedException("A folder holding a project can't be put inside a project");
        }
        boolean intoScheduledEvents = target.stream().findFirst()
                .filter(f -> f instanceof Folder folder && folder.getFolderType() == FolderType.SCHEDULED_EVENTS)
                .isPresent();
        // Both directions fail: a scheduled event bound for any other folder, or any other item
        // bound for a scheduled-events folder. Only the destination's own type counts, not its
        // ancestors'.
        if (entity instanceof ScheduledEvent != intoScheduledEvents) {
            throw new BusinessRuleViolatedException("Scheduled events and only they go into a scheduled-events folder");
        }
        // Any project folder among the destination and its ancestors will do.
        if (entity instanceof ProjectAction && target.stream().noneMatch(CatalogConsistencyValidator::isProject)) {
            throw new BusinessRuleViolatedException("A project action must stay inside a project");
        }
    }

    public void ensureIsNotUsersHomeFolder(Entity entity) {
        // Unlike ensureEntityIsMovable, this goes by getIsUserHomeFolder rather than by folder
        // type.
        if (entity instanceof Folder folder && folder.getIsUserHomeFolder()) {
            throw new BusinessRuleViolatedException("A user's home folder can't be changed");
        }
    }

    /** Items neither leave nor enter the project hub by moving; publishing is the way in. */
    public void ensureNotMigratingWorkspacesWithProjectHub(EntityId entityId, EntityId targetFolderId) {
        // isInProjectHub looks only at ancestors, so the hub folder itself as a destination needs
        // the explicit equality check.
        if (isInProjectHub(entityId) || Folder.PROJECT_HUB_FOLDER_ENTITY_ID.equals(targetFolderId)
                || isInProjectHub(targetFolderId)) {
            throw new BusinessRuleViolatedException("Items can't be moved into or out of the Project Hub");
        }
    }

    private boolean isInProjectHub(EntityId id) {
        return catalogRepository.allParentFolders(id).stream()
                .anyMatch(parent -> Folder.PROJECT_HUB_FOLDER_ENTITY_ID.equals(parent.getId()));
    }

    private boolean containsProject(Entity folder) {
        // Child folder ids are fetched by type and then loaded one by one; ids that no longer
        // resolve are skipped by Optional::stream.
        return catalogRepository.allChildEntityIdsOfType(folder.getId(), "folder").stream()
                .map(catalogRepository::getEntityById)
                .flatMap(Optional::stream)
                .anyMatch(CatalogConsistencyValidator::isProject);
    }

    private static boolean isProject(Entity entity) {
        // Used both for the moved folder and for every folder in the destination chain.
        return entity instanceof Folder folder && folder.getFolderType() == FolderType.PROJECT;
    }
}
