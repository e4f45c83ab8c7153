/*
 * Project value with helpers that ask a repository whether any review of the project is still
 * open, start a new review, and fetch publication details from the catalog.
 */
package com.quabevel.team.project.review.core.model;

import java.util.List;

import lombok.Value;

/** A catalog project, as reviews see it. */
@Value
public class Project {
    String id;
    String name;

    public boolean isReviewOpened(ProjectReviewRepository repository) {
        return repository.getReviewsByProjectId(id).stream().anyMatch(ProjectReview::isReviewOpened);
    }

    public ProjectReview startReview(Author author, String description) {
        return ProjectReview.start(this, author, description);
    }

    /**
     * When the catalog has no published project, the fallback puts the project's name in the
     * package slot, leaves the latest version null and gives an empty version list.
     */
    public ProjectDetails getProjectPublicationDetails(CatalogService catalogService) {
        return catalogService.getPublishedProject(this)
                .map(catalogService::getProjectDetails)
                .orElseGet(() -> new ProjectDetails(id, name, null, List.of()));
    }
}
