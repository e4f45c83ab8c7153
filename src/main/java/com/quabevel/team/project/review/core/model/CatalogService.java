/*
 * The port through which the review code reaches the catalog. CatalogTree uses it to load the
 * published tree and to read asset text when it flags changes, so both calls must answer for the
 * same user.
 */
package com.quabevel.team.project.review.core.model;

import com.quabevel.pro.catalog.api.representations.EntityRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/** What reviews need of the catalog: projects, their trees and contents, and publishing, as the current user sees them. */
public interface CatalogService {
    Optional<Project> getProjectById(String projectId);

    boolean canView(String entityId);

    /** The tree of a project, or of the latest version of a published project. */
    Optional<CatalogTree> getProjectTreeById(String projectId);

    /** The published project of a project, when the current user may see it. */
    Optional<Project> getPublishedProject(Project project);

    boolean isPublishedProjectExists(Project project);

    Collection<Collaborator> getReviewerCandidates(String projectId);

    /**
     * Reviewer candidates need only a project id, while publisher candidates need the project
     * itself.
     */
    Collection<Collaborator> getPublisherCandidates(Project project);

    /**
     * Takes a published project, such as the one getPublishedProject returns.
     */
    ProjectDetails getProjectDetails(Project publishedProject);

    /**
     * Returns the entity directly, unlike the Optional lookups around it.
     */
    EntityRepresentation getExistingEntityById(String entityId);

    /** The text of an asset; null for a folder. */
    String getEntityContent(String entityId);

    /** The entity at the same place in the published project's latest version. */
    Optional<EntityRepresentation> findOriginalEntity(Project project, Project publishedProject,
                                                      ProjectDetails publishedDetails, EntityRepresentation entity);

    /** The trees of the projects the current user sees, by project id. */
    Map<String, CatalogTree> getVisibleProjectsTree();

    /** Publishes a version of the project and fills in where it went. */
    void publishProject(PublishProjectRequest request);

    /**
     * Wrapped in an Optional, unlike getEntityContent, which returns null for a folder.
     */
    Optional<String> getEntityName(String entityId);
}
