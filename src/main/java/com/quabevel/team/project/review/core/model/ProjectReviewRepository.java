/*
 * Persistence contract for reviews: create once after start, update after each change, and look up
 * by id, by project for the open check, and by participant.
 */
package com.quabevel.team.project.review.core.model;

import java.util.Collection;
import java.util.Optional;

public interface ProjectReviewRepository {
    void create(ProjectReview review);

    void update(ProjectReview review);

    Optional<ProjectReview> getReviewById(String reviewId);

    /** The reviews the user wrote or takes part in as a reviewer or publisher. */
    Collection<ProjectReview> getOwnAndIncomingForUser(String userId);

    Collection<ProjectReview> getReviewsByProjectId(String projectId);
}
