/*
 * Implements the review model's catalog port on top of the catalog, folder, Project Hub and user
 * services. It turns their representations into the review model's Project, CatalogTree,
 * ProjectDetails and Collaborator. Trees are found either in the Project Hub, for published
 * projects, or by a depth-first search of the personal and then the shared workspace.
 * findOriginalEntity and getVisibleProjectsTree build on getProjectTreeById, so the workspace
 * search and the home-folder setup also run for them. Publishing writes the new published id and
 * version folder back into the caller's request.
 */
package com.quabevel.team.project.review.infrastructure.catalog;

import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.team.project.review.core.model.CatalogService;
import com.quabevel.team.project.review.core.model.CatalogTree;
import com.quabevel.team.project.review.core.model.Collaborator;
import com.quabevel.team.project.review.core.model.Project;
import com.quabevel.team.project.review.core.model.ProjectDetails;
import com.quabevel.team.project.review.core.model.PublishProjectRequest;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reviews over the catalog: a project is a project folder; its published project is the Project Hub entry
 * of the same package name, whose latest version is what a review compares against.
 */
public class CatalogServiceAdapter implements CatalogService {
    /**
     * General catalog access: projects, entities, content, names and workspace trees.
     */
    private final CatalogApplicationService catalog;
    private final CatalogFolderApplicationService folders;
    /**
     * The Project Hub, where published projects and their version folders live.
     */
    private final CatalogProjectHubApplicationService projectHub;
    /**
     * Supplies the current user for home-folder setup and the full user list for reviewer and
     * publisher candidates.
     */
    private final UserClientService userClientService;

    @Inject
    public CatalogServiceAdapter(CatalogApplicationService catalog, CatalogFolderApplicationService folders,
                                 CatalogProjectHubApplicationService projectHub, UserClientService userClientService) {
        this.catalog = catalog;
        this.folders = folders;
        this.projectHub = projectHub;
        this.userClientService = userClientService;
    }

    @Override
    public Optional<Project> getProjectById(String projectId) {
        // The result is kept only if the catalog returns the same id that was asked for; otherwise
        // it is empty.
        return catalog.getProject(projectId)
                .filter(p -> p.id().equals(projectId))
                .map(p -> new Project(p.id(), p.name()));
    }

    @Override
    public boolean canView(String entityId) {
        return catalog.canView(entityId);
    }

    @Override
    public Optional<CatalogTree> getProjectTreeById(String projectId) {
        // Scans every viewable published project for this id; a published project found here takes
        // precedence over a workspace folder with the same id.
        var published = projectHub.listViewablePublishedProjects().stream().filter(p -> p.id().equals(projectId)).findFirst();
        // If the latest version has no matching child folder, the result is empty and the
        // workspaces are not searched.
        if (published.isPresent()) {
            // a published project holds a folder per version; reviews compare against the latest one
            return projectHub.getPublishedProjectTreeById(projectId).getChildren().stream()
                    .filter(version -> version.getName().equals(published.get().latestVersion()))
                    .findFirst()
                    .map(this::toTree);
        }
        // The personal workspace is the user's home folder, made on first use as the catalog makes it.
        var user = userClientService.existingCurrentUser();
        // Consumers get no home folder, so for them only folders that already exist are searched.
        if (!user.isConsumer()) {
            folders.initializeUserHomeFolderIfMissing(user.getUniqueId(), user.getUsername().trim());
        }
        // The personal workspace is searched before the shared one, and the first match wins; find
        // returns null for a missing workspace or id, and the filter drops that null.
        return Stream.of(CatalogTreeWorkspace.PERSONAL, CatalogTreeWorkspace.SHARED)
                .map(workspace -> find(catalog.listWorkspaceTree(workspace), projectId))
                .filter(Objects::nonNull)
                .findFirst()
                .map(this::toTree);
    }

    @Override
    public Optional<Project> getPublishedProject(Project project) {
        // The published project is matched by package name equal to the project's name, and it is
        // hidden unless the current user can view it.
        return projectHub.getPublishedProjectByPackageName(project.getName())
                .filter(p -> catalog.canView(p.id()))
                .map(p -> new Project(p.id(), p.name()));
    }

    @Override
    public boolean isPublishedProjectExists(Project project) {
        // Unlike getPublishedProject, this does not check visibility, so it can be true while
        // getPublishedProject is empty.
        return projectHub.getPublishedProjectByPackageName(project.getName()).isPresent();
    }

    /** Users who can work on the catalog: enabled, and not consumers. */
    @Override
    public Collection<Collaborator> getReviewerCandidates(String projectId) {
        return candidates();
    }

    /**
     * Returns the same list as getReviewerCandidates.
     */
    @Override
    public Collection<Collaborator> getPublisherCandidates(Project project) {
        return candidates();
    }

    @Override
    public ProjectDetails getProjectDetails(Project publishedProject) {
        // The version list is the versionInfo keys sorted as strings; for example, "1.10" sorts
        // before "1.2". If nothing is published under that package name, the given project's id
        // and name are used with a null latest version and no versions.
        return projectHub.getPublishedProjectByPackageName(publishedProject.getName())
                .map(p -> new ProjectDetails(p.id(), p.packageName(), p.latestVersion(),
                        p.versionInfo().keySet().stream().sorted().toList()))
                .orElseGet(() -> new ProjectDetails(publishedProject.getId(), publishedProject.getName(), null, List.of()));
    }

    @Override
    public EntityRepresentation getExistingEntityById(String entityId) {
        return catalog.getEntityById(entityId);
    }

    @Override
    public String getEntityContent(String entityId) {
        try {
            // Two catalog calls: the entity is loaded first to learn its current revision, and
            // then that revision's SQL content is read.
            return catalog.getSqlAssetContent(entityId, catalog.getEntityById(entityId).getRevisionId()).data();
        } catch (IllegalArgumentException e) {
            // folders and assets without text have no content to compare
            return null;
        }
    }

    @Override
    public Optional<EntityRepresentation> findOriginalEntity(Project project, Project publishedProject,
                                                             ProjectDetails publishedDetails,
                                                             EntityRepresentation entity) {
        // A missing tree becomes an empty map, so the result is then empty rather than an error.
        var projectPaths = getProjectTreeById(project.getId()).map(CatalogTree::byPath).orElse(Map.of());
        var publishedPaths = getProjectTreeById(publishedProject.getId()).map(CatalogTree::byPath).orElse(Map.of());
        // Finds the path key under which the entity sits in the project tree, takes the node at
        // the same key in the published tree, and loads that entity. The first matching path wins,
        // and the result is empty if the published tree has no such key.
        return projectPaths.entrySet().stream()
                .filter(e -> e.getValue().getId().equals(entity.getId()))
                .map(e -> publishedPaths.get(e.getKey()))
                .filter(Objects::nonNull)
                .findFirst()
                .map(node -> catalog.getEntityById(node.getId()));
    }

    @Override
    public Map<String, CatalogTree> getVisibleProjectsTree() {
        // A LinkedHashMap keeps the order in which getVisibleProjects returns projects; projects
        // with no tree are left out.
        Map<String, CatalogTree> trees = new LinkedHashMap<>();
        catalog.getVisibleProjects().forEach(p -> getProjectTreeById(p.id()).ifPresent(tree -> trees.put(p.id(), tree)));
        return trees;
    }

    @Override
    public void publishProject(PublishProjectRequest request) {
        // The catalog's request type is written fully qualified because it has the same simple
        // name as the review model's PublishProjectRequest.
        PublishedProjectRepresentation published = projectHub.publishProject(
                new com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest(request.getProjectId(),
                        request.getVersion(), request.getReleaseNotes(), request.isLatestVersion()));
        // Writes the result back into the caller's request, which the caller reads after this
        // method returns.
        request.setPublishedProjectId(published.id());
        // The version is stripped before the lookup, so " 2.0 " finds the "2.0" entry; a null
        // version looks up the key "".
        var version = published.versionInfo().get(request.getVersion() == null ? "" : request.getVersion().strip());
        // The parent folder stays null when the published project has no entry for that version.
        request.setParentFolderId(version == null ? null : version.folderId());
    }

    @Override
    public Optional<String> getEntityName(String entityId) {
        return catalog.getAssetName(entityId);
    }

    private Collection<Collaborator> candidates() {
        // Enabled non-consumers, sorted by username; toList gives an unmodifiable list.
        return userClientService.allUsers().stream()
                .filter(u -> u.isEnabled() && !u.isConsumer())
                .map(u -> new Collaborator(u.getUniqueId(), u.getUsername()))
                .sorted(java.util.Comparator.comparing(Collaborator::getName))
                .toList();
    }

    private CatalogTree toTree(CatalogNodeRepresentation node) {
        // Converts the subtree recursively. A null entity type becomes the text "null", a null
        // asset type stays null, and null children become an empty list, so CatalogTree children
        // are never null.
        return new CatalogTree(node.getId(), node.getName(), String.valueOf(node.getEntityType()),
                node.getAssetType() == null ? null : node.getAssetType().name(),
                node.getChildren() == null ? List.of() : node.getChildren().stream().map(this::toTree).toList());
    }

    /**
     * A depth-first, pre-order search that returns the first node with the id, or null if the node
     * is null or the id is not in its subtree.
     */
    private static CatalogNodeRepresentation find(CatalogNodeRepresentation node, String id) {
        if (node == null) {
            return null;
        }
        if (id.equals(node.getId())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (CatalogNodeRepresentation child : node.getChildren()) {
                CatalogNodeRepresentation found = find(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
