/*
 * Loads the published project and checks publish rights on its hub folder. For each requested
 * version it drops the record entry and removes the version folder from the catalog. If no version
 * is left, the package folder, its cached permissions and the record go too; otherwise the record
 * is updated, with the latest version reset when needed. One CatalogEntityDeletedEvent lists every
 * catalog id removed.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.event.CatalogEntityDeletedEvent;
import com.quabevel.pro.catalog.api.representations.projecthub.RemoveFromProjectHubRequest;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.projecthub.ProjectHubRemovalResult;
import com.quabevel.pro.catalog.core.model.projecthub.ProjectHubRemovalResult.RemovedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectRepository;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.projecthub.PublishedProjectVersionComparator;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.validation.ValidationException;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes versions of a published project from the project hub, or the whole project when no
 * versions are named or none is left. The newest remaining version becomes the latest.
 */
public class RemoveFromProjectHubOperation {
    private final CatalogRepository catalogRepository;
    private final PublishedProjectRepository publishedProjectRepository;
    private final CatalogPermissionService catalogPermissionService;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public RemoveFromProjectHubOperation(CatalogRepository catalogRepository,
                                         PublishedProjectRepository publishedProjectRepository,
                                         @Cached CatalogPermissionService catalogPermissionService,
                                         UserClientService userClientService, EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.publishedProjectRepository = publishedProjectRepository;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.events = events;
    }

    @Transactional
    public ProjectHubRemovalResult removeFromProjectHub(RemoveFromProjectHubRequest request) {
        String userId = userClientService.existingCurrentUserId();
        PublishedProject published = publishedProjectRepository.getById(request.publishedProjectId())
                .orElseThrow(() -> new ValidationException(
                        "Cannot find published project with id '%s'".formatted(request.publishedProjectId())));
        catalogPermissionService.verifyPublishAllowed(EntityId.fromString(published.getId()));
        // The key set is copied because the loop removes from that same map; an empty or missing
        // list means every version.
        List<String> versions = request.versions() == null || request.versions().isEmpty()
                ? List.copyOf(published.getVersionInfo().keySet())
                : request.versions();

        List<RemovedProject> removedProjects = new ArrayList<>();
        List<String> removedIds = new ArrayList<>();
        for (String version : versions) {
            // Removing from the map doubles as the existence check, so a version named twice fails
            // on its second turn.
            PublishedProjectVersion removed = published.getVersionInfo().remove(version);
            // This throws after earlier versions in the list were already processed in this
            // transaction.
            if (removed == null) {
                throw new ValidationException("'%s' has no version '%s'".formatted(published.getPackageName(), version));
            }
            // A version folder already gone from the catalog is skipped; its record entry is still
            // dropped.
            catalogRepository.getEntityById(EntityId.fromString(removed.getFolderId())).ifPresent(folder ->
                    catalogRepository.removeEntity(folder, "Removed '%s' version %s from the Project Hub"
                            .formatted(published.getPackageName(), version)).forEach(id -> removedIds.add(id.getUuid())));
            // The flag tells whether this version was the latest, read before the latest version
            // is reset below.
            removedProjects.add(new RemovedProject(published.getId(), version, version.equals(published.getLatestVersion())));
        }
        if (published.getVersionInfo().isEmpty()) {
            catalogRepository.getEntityById(EntityId.fromString(published.getId())).ifPresent(folder ->
                    catalogRepository.removeEntity(folder, "Removed '%s' from the Project Hub"
                            .formatted(published.getPackageName())).forEach(id -> removedIds.add(id.getUuid())));
            // Permissions are cleared here only for the package folder id.
            catalogPermissionService.clearEntityPermissions(published.getId());
            publishedProjectRepository.remove(published.getId());
        } else {
            // The newest remaining version replaces the latest only when the current latest was
            // removed; the filter ignores the candidate and tests the old value. With 1.0 and 1.1
            // left after removing the latest 2.0, latest becomes whichever of the two
            // compareVersions ranks higher.
            published.getVersionInfo().keySet().stream()
                    .max(PublishedProjectVersionComparator::compareVersions)
                    .filter(newest -> !published.getVersionInfo().containsKey(published.getLatestVersion()))
                    .ifPresent(published::setLatestVersion);
            publishedProjectRepository.update(published);
        }
        // Versions whose folders were already missing add no ids, so there may be no event.
        if (!removedIds.isEmpty()) {
            events.publish(new CatalogEntityDeletedEvent(removedIds, userId));
        }
        return new ProjectHubRemovalResult(removedProjects);
    }
}
