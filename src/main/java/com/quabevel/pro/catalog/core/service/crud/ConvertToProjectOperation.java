/*
 * Turns a regular folder into a project. convertToProject first resolves the folder and checks
 * permissions through convertible, then checks the caller's revision, then hands off to convert.
 * convert refuses folders that are not REGULAR or that sit under a project. When allowed, it
 * demotes the projects below the folder and removes their manifests. It then reuses an existing
 * manifest or makes a default one, and saves all changed entities in one saveEntity call. Events
 * are published only after that save.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectDeletedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectManifestAddedEvent;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.validation.CatalogConsistencyValidator;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Makes a regular folder a project with a project.toml. Projects don't nest, so projects below it
 * become regular folders (losing their manifests) when convertChildFolders is set, and stop the
 * conversion otherwise.
 */
public class ConvertToProjectOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;
    private final EntityMapper entityMapper;
    private final CatalogConsistencyValidator consistencyValidator;
    private final CatalogPermissionService catalogPermissionService;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public ConvertToProjectOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                     EntityIdService entityIdService, EntityMapper entityMapper,
                                     CatalogConsistencyValidator consistencyValidator,
                                     @Cached CatalogPermissionService catalogPermissionService,
                                     UserClientService userClientService, EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;
        this.entityMapper = entityMapper;
        this.consistencyValidator = consistencyValidator;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.events = events;
    }

    @Transactional
    public FolderRepresentation convertToProject(String id, long revisionId, boolean convertChildFolders) {
        // Order: lookup and permission checks, then the revision check, then the change. A stale
        // revision therefore stops the call before anything is modified.
        Folder folder = convertible(id);
        CatalogChecks.requireRevision(folder, revisionId);
        return convert(folder, convertChildFolders);
    }

    /** The folder, when the user may make it a project. */
    Folder convertible(String id) {
        EntityId folderId = consistencyValidator.validateSystemFolders(id);
        Folder folder = catalogEntityService.getExistingFolderById(folderId);
        // The user's home folder is refused even when edit rights on it would pass.
        consistencyValidator.ensureIsNotUsersHomeFolder(folder);
        catalogPermissionService.verifyEditAllowed(folder);
        return folder;
    }

    /**
     * Runs no permission or revision checks itself. convertToProject runs those before calling it.
     */
    FolderRepresentation convert(Folder folder, boolean convertChildFolders) {
        String userId = userClientService.existingCurrentUserId();
        if (folder.getFolderType() != FolderType.REGULAR) {
            throw new BusinessRuleViolatedException("Only a regular folder can become a project");
        }
        // A folder with no parent skips the ancestry check. Only the parent chain is examined
        // here, because the type check above already rules out the folder itself being a project.
        if (folder.getFolderId() != null && CatalogChecks.isInProject(catalogRepository, folder.getFolderId())) {
            throw new BusinessRuleViolatedException("A folder inside a project can't become a project");
        }
        // Inner projects are collected before any change is made, so the refusal below leaves the
        // catalog untouched.
        List<Folder> innerProjects = catalogRepository.allChildEntities(folder.getId()).stream()
                .filter(CatalogChecks::isProject)
                .map(Folder.class::cast)
                .toList();
        // Example: a folder holding one project fails here when convertChildFolders is false. With
        // true, that project is demoted to REGULAR.
        if (!innerProjects.isEmpty() && !convertChildFolders) {
            throw new BusinessRuleViolatedException("'%s' holds projects; convert them to folders too to go on"
                    .formatted(folder.getName()));
        }
        List<String> removed = new ArrayList<>();
        List<Entity> changed = new ArrayList<>();
        for (Folder inner : innerProjects) {
            // Manifest removal happens immediately, and every id it returns goes into removed for
            // one deletion event. A demoted project with no manifest is only retyped, and the
            // retype is stored by the saveEntity call below.
            manifestOf(inner).ifPresent(manifest -> catalogRepository.removeEntity(manifest, "Project '%s' became a folder"
                    .formatted(inner.getName())).forEach(removedId -> removed.add(removedId.getUuid())));
            inner.setFolderType(FolderType.REGULAR);
            changed.add(inner);
        }
        Optional<Entity> existing = catalogRepository.getEntityByName(folder.getId(), CatalogChecks.MANIFEST_NAME);
        // A same-named ProjectManifest is kept and reused. Any other kind of item blocks the
        // conversion, although this check runs after the inner manifests were already removed.
        if (existing.isPresent() && !(existing.get() instanceof ProjectManifest)) {
            throw new BusinessRuleViolatedException("'%s' already holds a %s that is not a manifest"
                    .formatted(folder.getName(), CatalogChecks.MANIFEST_NAME));
        }
        folder.setFolderType(FolderType.PROJECT);
        changed.add(folder);
        ProjectManifest manifest = null;
        // A new manifest gets the same default body that CreateFolderOperation writes for a fresh
        // project.
        if (existing.isEmpty()) {
            manifest = new ProjectManifest(entityIdService.generate(), folder.getId(), CatalogChecks.MANIFEST_NAME,
                    userId, CreateFolderOperation.DEFAULT_MANIFEST);
            changed.add(manifest);
        }
        // The demoted projects, the folder and any new manifest are stored together in one call
        // with one comment.
        catalogRepository.saveEntity(userId, "'%s' became a project".formatted(folder.getName()), null,
                changed.toArray(Entity[]::new));

        // Each demoted project gets its own deleted event. All removed manifest ids then go out in
        // a single event, and only when there are any.
        innerProjects.forEach(inner -> events.publish(new CatalogProjectDeletedEvent(inner.getId().getUuid(), userId)));
        if (!removed.isEmpty()) {
            events.publish(new CatalogEntityDeletedEvent(removed, userId));
        }
        events.publish(new CatalogProjectCreatedEvent(folder.getId().getUuid(), userId));
        if (manifest != null) {
            events.publish(new CatalogProjectManifestAddedEvent(manifest.getId().getUuid(), userId));
        }
        return entityMapper.toDto(folder);
    }

    /**
     * An item named project.toml that is not a ProjectManifest is left in place when its project
     * is demoted.
     */
    private Optional<Entity> manifestOf(Folder project) {
        return catalogRepository.getEntityByName(project.getId(), CatalogChecks.MANIFEST_NAME)
                .filter(ProjectManifest.class::isInstance);
    }
}
