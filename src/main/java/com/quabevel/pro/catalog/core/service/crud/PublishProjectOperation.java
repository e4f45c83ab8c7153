/*
 * Validates the request and copies the project subtree under its package folder in the project
 * hub. The new folder and the copies are saved with a single saveEntity call, then the
 * PublishedProject record is written and CatalogProjectPublishedEvent is published. The record is
 * found by the project's current name. The first publication creates both the PUBLISHED_PROJECT
 * folder and the record, and every later one reuses them and only adds a version. All writes run
 * inside the method's transaction.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.event.CatalogProjectPublishedEvent;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectRepository;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.mappers.PublishedProjectMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Publishes a version of a project to the project hub: a copy of the project folder, named after
 * the version, goes into the project's PUBLISHED_PROJECT folder under the hub, which is made on
 * the first publication. The package name is the project folder's name.
 */
public class PublishProjectOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;
    private final PublishedProjectRepository publishedProjectRepository;
    private final PublishedProjectMapper publishedProjectMapper;
    private final CatalogPermissionService catalogPermissionService;
    private final SubtreeCopier copier;
    private final EventPublisher events;

    @Inject
    public PublishProjectOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                   EntityIdService entityIdService, PublishedProjectRepository publishedProjectRepository,
                                   PublishedProjectMapper publishedProjectMapper,
                                   @Cached CatalogPermissionService catalogPermissionService, SubtreeCopier copier,
                                   EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;
        this.publishedProjectRepository = publishedProjectRepository;
        this.publishedProjectMapper = publishedProjectMapper;
        this.catalogPermissionService = catalogPermissionService;
        this.copier = copier;
        this.events = events;
    }

    @Transactional
    public PublishedProjectRepresentation publishProject(PublishProjectRequest request, String userId) {
        Folder project = catalogEntityService.getExistingFolderById(entityIdService.fromString(request.projectId()));
        // Only PROJECT folders pass; any other folder type is refused before permissions are
        // checked.
        if (project.getFolderType() != FolderType.PROJECT) {
            throw new BusinessRuleViolatedException("Only a project can be published");
        }
        // Checked on the source project; when the package already exists, publish rights on its
        // hub folder are checked again below.
        catalogPermissionService.verifyPublishAllowed(project.getId());
        // Published versions are themselves PROJECT folders, because the copy below sets that
        // type, so the type check alone would let a hub copy be published again; looking for the
        // hub among the parents blocks that.
        if (catalogRepository.allParentFolders(project.getId()).stream()
                .anyMatch(parent -> Folder.PROJECT_HUB_FOLDER_ENTITY_ID.equals(parent.getId()))) {
            throw new BusinessRuleViolatedException("A version in the Project Hub can't be published again");
        }
        // A missing version becomes an empty string and surrounding spaces are dropped, so ' 1.2 '
        // is stored and compared as '1.2'.
        String version = request.projectVersion() == null ? "" : request.projectVersion().strip();
        CatalogChecks.validateName(version);
        // Two projects with the same name map to the same package record and share its version
        // list.
        String packageName = project.getName();

        // Collects what the single save below writes: the new package folder, if any, ahead of the
        // copies that sit inside it.
        List<Entity> saved = new ArrayList<>();
        PublishedProject published = publishedProjectRepository.getByPackageName(packageName).orElse(null);
        Folder publishedFolder;
        if (published == null) {
            publishedFolder = new Folder(entityIdService.generate(), Folder.PROJECT_HUB_FOLDER_ENTITY_ID, packageName,
                    userId, FolderType.PUBLISHED_PROJECT);
            // The package folder needs a free name in the hub folder; this is checked before
            // anything is saved.
            CatalogChecks.requireFreeName(catalogRepository, Folder.PROJECT_HUB_FOLDER_ENTITY_ID, packageName);
            saved.add(publishedFolder);
        } else {
            publishedFolder = catalogEntityService.getExistingFolderById(EntityId.fromString(published.getId()));
            catalogPermissionService.verifyPublishAllowed(publishedFolder.getId());
            // A version string can be published only once per package, compared after stripping.
            if (published.getVersionInfo().containsKey(version)) {
                throw new ValidationException("Version '%s' of '%s' is published already".formatted(version, packageName));
            }
        }
        // The copy is named after the version and typed PROJECT; copier returns it first, followed
        // by everything below it.
        List<Entity> copies = copier.copy(project, publishedFolder.getId(), version, FolderType.PROJECT, userId);
        saved.addAll(copies);
        catalogRepository.saveEntity(userId, "Published '%s' version %s".formatted(packageName, version), null,
                saved.toArray(Entity[]::new));

        // copies.get(0) is the root copy, so the version records the uuid of the version folder,
        // not of the package folder.
        PublishedProjectVersion publishedVersion = new PublishedProjectVersion(copies.get(0).getId().getUuid(), version,
                request.releaseNotes(), userId, Instant.now());
        // On first publication the new version is the latest whatever request.latestVersion()
        // says; afterwards it becomes latest only when the request asks for it.
        if (published == null) {
            published = new PublishedProject(publishedFolder.getId().getUuid(), project.getName(), packageName, null,
                    version, Map.of(version, publishedVersion));
            publishedProjectRepository.save(published);
        } else {
            published.getVersionInfo().put(version, publishedVersion);
            if (request.latestVersion()) {
                published.setLatestVersion(version);
            }
            publishedProjectRepository.update(published);
        }
        // The event carries the package folder's id, not the id of the new version folder.
        events.publish(new CatalogProjectPublishedEvent(publishedFolder.getId(), userId));
        return publishedProjectMapper.toDto(published);
    }
}
