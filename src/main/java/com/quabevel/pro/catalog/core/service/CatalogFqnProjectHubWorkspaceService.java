/*
 * Resolves "@Project Hub" paths to catalog paths inside a published project's version folder, and
 * turns catalog ids back into package-name-based paths. preprocessFqn looks up projects by the
 * text after the prefix and keeps those the user can view whose versions match. It picks one
 * candidate, checking the remaining inner path only when several remain. The reverse direction
 * walks an entity's parent folders to find the published-project folder and the version folder it
 * sits in. Both directions check view permission through the injected CatalogPermissionService.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.exception.AmbiguousPathException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.exception.ProjectVersionNotFoundException;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectRepository;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.CatalogFlatNodeMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class CatalogFqnProjectHubWorkspaceService extends AbstractSinglePathCatalogFqnWorkspaceService {
    /**
     * Supplies package names, versions and version folder ids of published projects.
     */
    private final PublishedProjectRepository publishedProjectRepository;

    @Inject
    public CatalogFqnProjectHubWorkspaceService(final PublishedProjectRepository publishedProjectRepository, final CatalogRepository catalogRepository,
                                                final CatalogEntityService catalogEntityService,
                                                final AssetMapper assetMapper,
                                                final EntityMapper entityMapper,
                                                final EntityIdService entityIdService,
                                                @Cached final CatalogPermissionService catalogPermissionService,
                                                final UserClientService userClientService,
                                                final CatalogFlatNodeMapper catalogFlatNodeMapper) {
        super(
                catalogRepository,
                catalogEntityService,
                assetMapper,
                entityMapper,
                entityIdService, catalogPermissionService, userClientService, catalogFlatNodeMapper
        );
        this.publishedProjectRepository = publishedProjectRepository;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean accept(final String fqn) {
        return CatalogFqnWorkspaceService.isProjectHubPath(fqn);
    }

    @Override
    protected String preprocessFqn(CatalogFqnRequest fqnRequest) {
        final String fullFqn = fqnRequest.fqn().strip();
        // Drops the prefix plus one separator character; Math.min keeps a bare "@Project Hub" from
        // throwing and leaves an empty remainder.
        final String fqnWithoutPrefix = fullFqn.substring(Math.min("@Project Hub".length() + 1, fullFqn.length()));
        final String version = fqnRequest.projectVersion();

        final List<PublishedProject> publishedProjects = this.publishedProjectRepository.findByPackageName(fqnWithoutPrefix).stream()
                .filter(publishedProject -> this.catalogPermissionService.canView(publishedProject.getId()))
                .toList();
        if (publishedProjects.isEmpty()) {
            throw new PathNotFoundException("'%s' path is not found in Project Hub".formatted(fullFqn));
        }

        // A null version accepts every project, and toCandidate then uses its latest version, so
        // this list can only be empty when a version was named that no visible project has.
        final List<ProjectHubCandidate> candidates = publishedProjects.stream()
                .filter(publishedProject -> version == null || publishedProject.getVersionInfo().containsKey(version))
                .map(publishedProject -> toCandidate(publishedProject, fqnWithoutPrefix, version))
                .toList();

        if (candidates.isEmpty()) {
            throw new ProjectVersionNotFoundException("Project Hub path '%s' does not contain version '%s'".formatted(fullFqn, version));
        }

        // A lone candidate is returned without checking that its inner path exists.
        if (candidates.size() == 1) {
            return toProjectHubFqn(candidates.getFirst(), fullFqn);
        }

        final List<ProjectHubCandidate> containing = candidates.stream()
                .filter(this::containsInnerPath)
                .toList();


        // With several candidates, only those in which the inner path exists count. If more than
        // one still matches, the error lists their package names sorted, one per line with a
        // four-space indent.
        return switch (containing.size()) {
            case 0 -> throw new PathNotFoundException("'%s' path is not found in Project Hub".formatted(fullFqn));
            case 1 -> toProjectHubFqn(containing.getFirst(), fullFqn);
            default -> throw new AmbiguousPathException("""
                    Ambiguous path, found package "%s" in multiple locations:
                    %s""".formatted(
                            fullFqn, containing.stream()
                                    .map(candidate -> candidate.publishedProject().getPackageName()).sorted()
                                    .map("    %s"::formatted).collect(Collectors.joining("\n"))).strip()
            );
        };
    }

    private ProjectHubCandidate toCandidate(PublishedProject publishedProject, String fqnWithoutPrefix, @Nullable String version) {
        final EntityId versionFolderId = this.entityIdService.fromString(
                publishedProject.getVersionInfo().get(version == null ? publishedProject.getLatestVersion() : version).getFolderId()
        );
        // The inner path is whatever follows the project's package name in the requested path; an
        // empty inner path means the version folder itself.
        final String innerFqn = fqnWithoutPrefix.substring(publishedProject.getPackageName().length());
        return new ProjectHubCandidate(publishedProject, versionFolderId, innerFqn);
    }

    private boolean containsInnerPath(ProjectHubCandidate candidate) {
        // The inner path is looked up relative to the candidate's version folder.
        return candidate.innerFqn().isEmpty() || this.catalogRepository.getEntityByFqn(candidate.innerFqn(), candidate.versionFolderId()).isPresent();
    }

    private String toProjectHubFqn(ProjectHubCandidate candidate, String fullFqn) {
        // The result is the version folder's catalog path with the inner path appended unchanged.
        final String projectFqn = this.catalogRepository.getFqnById(candidate.versionFolderId())
                .orElseThrow(() -> new PathNotFoundException("'%s' path is not found in Project Hub".formatted(fullFqn)));
        return projectFqn + candidate.innerFqn();
    }

    @Override
    public boolean accept(EntityId id) {
        // Any published-project folder among the parents is enough; no permission check is made
        // here.
        return getPublishedProject(this.catalogRepository.allParentFolders(id)).isPresent();
    }

    @Override
    public Optional<String> getPersonalizedFqnById(final EntityId entityId, @Nullable EntityId rootId) {
        // With a root, the result is simply the catalog path relative to it, gated on view
        // permission for the entity itself.
        if (rootId != null) {
            return this.catalogPermissionService.canView(entityId.getUuid())
                    ? this.catalogRepository.getFqnById(entityId, rootId)
                    : Optional.empty();
        } else {
            final Collection<Entity> parents = this.catalogRepository.allParentFolders(entityId);
            // Without a root, the first published-project folder among the parents must be
            // viewable. Its published project is loaded by the same uuid, and the version whose
            // folder is also a parent is chosen.
            return getPublishedProject(parents)
                    .filter(e -> this.catalogPermissionService.canView(e.getId().getUuid()))
                    .flatMap(e -> this.publishedProjectRepository.getById(e.getId().getUuid())
                    .flatMap(publishedProject -> publishedProject.getVersionInfo().values()
                            .stream()
                            .filter(v -> parents.stream().anyMatch(parent -> parent.getId().equals(this.entityIdService.fromString(v.getFolderId()))))
                            .findFirst().flatMap(version -> {
                                // Entities in any version other than the latest keep their plain
                                // catalog path; only the latest version is addressed by package
                                // name.
                                if (!version.getVersion().equals(publishedProject.getLatestVersion())) {
                                    return this.catalogRepository.getFqnById(entityId);
                                }
                                final EntityId chosenVersionId = this.entityIdService.fromString(version.getFolderId());
                                // The latest version folder itself maps to the bare package name.
                                if (Objects.equals(entityId, chosenVersionId)) {
                                    return Optional.of(publishedProject.getPackageName());
                                }
                                // Otherwise the path relative to the version folder is appended to
                                // the package name directly, with no separator added.
                                return this.catalogRepository.getFqnById(entityId, chosenVersionId)
                                        .map(relativeFqn -> publishedProject.getPackageName() + relativeFqn);
                            }))
            );
        }
    }

    private static Optional<Entity> getPublishedProject(Collection<Entity> parents) {
        // Returns the first matching folder in the order allParentFolders yields them.
        return parents.stream()
                .filter(f -> f instanceof Folder folder && folder.getFolderType().equals(FolderType.PUBLISHED_PROJECT))
                .findFirst();
    }

    /**
     * One candidate per visible project: the version folder to search and the path left after the
     * package name.
     */
    private record ProjectHubCandidate(PublishedProject publishedProject, EntityId versionFolderId, String innerFqn) { }
}
