/*
 * Port that the review calls after assignments, feedback, publishing and declines. The role
 * argument carries the reviewer or publisher word, and userIds lists only the newly added people.
 */
package com.quabevel.team.project.review.core.model;

import java.util.Collection;

/** Tells the people of a review what happened to it through the activity log. */
public interface ProjectReviewActivityLoggingService {
    void collaboratorsAssigned(ProjectReview review, Collection<String> userIds, String role);

    void feedbackSubmitted(ProjectReview review, ReviewerFeedback feedback);

    void projectPublished(ProjectReview review, Publisher publisher);

    void assignmentDeclined(ProjectReview review, String userId, String role);
}
