/*
 * Tracking hooks for events on reviews and their comments. Of these, the review model calls only
 * updateStatus, and only when updateStatus really changes the status. The other hooks take the
 * review plus the event's own data.
 */
package com.quabevel.team.project.review.core.model;

public interface ProjectReviewTrackingService {
    void createReview(ProjectReview review);

    void updateStatus(ProjectReview review);

    void addFeedback(ProjectReview review, ReviewerFeedback feedback);

    void postComment(ProjectReview review, ProjectReviewComment comment);

    void updateComment(ProjectReview review, ProjectReviewComment comment);

    void deleteComment(ProjectReview review, ProjectReviewComment comment);

    void publishProject(ProjectReview review, Publisher publisher, String publishedProjectId, String parentFolderId);

    void declineReviewerAssignment(ProjectReview review, String userId);

    void declinePublisherAssignment(ProjectReview review, String userId);

    void closeReview(ProjectReview review);
}
