/*
 * Turns each step of a review's life into an analytics event sent through the injected
 * TrackingService. Every public method picks an event name, the user the event is credited to, and
 * a small property map, then hands them to send. send copies the map and adds the review id. The
 * only state is the tracking service, so the methods are independent and can be called in any
 * order.
 */
package com.quabevel.team.project.review.core.service;

import com.quabevel.pro.tracking.api.TrackingService;
import com.quabevel.team.project.review.core.model.ProjectReview;
import com.quabevel.team.project.review.core.model.ProjectReviewComment;
import com.quabevel.team.project.review.core.model.ProjectReviewTrackingService;
import com.quabevel.team.project.review.core.model.Publisher;
import com.quabevel.team.project.review.core.model.ReviewerFeedback;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

public class ProjectReviewTrackingServiceImpl implements ProjectReviewTrackingService {
    private final TrackingService trackingService;

    @Inject
    public ProjectReviewTrackingServiceImpl(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    @Override
    public void createReview(ProjectReview review) {
        // Only the number of reviewers is sent, not their ids; for example, three reviewer ids
        // give {"reviewers": 3, "review_id": <id>}.
        send("PROJECT_REVIEW_CREATED", review.getAuthorId(), review, Map.of("reviewers", review.getReviewerIds().size()));
    }

    @Override
    public void updateStatus(ProjectReview review) {
        // Map.of rejects null values, and name() is called on the status, so a review without a
        // status fails here before anything is sent.
        send("PROJECT_REVIEW_STATUS_UPDATED", review.getAuthorId(), review, Map.of("status", review.getStatus().name()));
    }

    @Override
    public void addFeedback(ProjectReview review, ReviewerFeedback feedback) {
        // Credited to the reviewer who gave the feedback, not to the review's author.
        send("PROJECT_REVIEW_FEEDBACK_ADDED", feedback.getReviewerId(), review,
                Map.of("decision", feedback.getDecision().name()));
    }

    @Override
    public void postComment(ProjectReview review, ProjectReviewComment comment) {
        send("PROJECT_REVIEW_COMMENT_POSTED", comment.getAuthorId(), review, Map.of());
    }

    @Override
    public void updateComment(ProjectReview review, ProjectReviewComment comment) {
        send("PROJECT_REVIEW_COMMENT_UPDATED", comment.getAuthorId(), review, Map.of());
    }

    @Override
    public void deleteComment(ProjectReview review, ProjectReviewComment comment) {
        send("PROJECT_REVIEW_COMMENT_DELETED", comment.getAuthorId(), review, Map.of());
    }

    @Override
    public void publishProject(ProjectReview review, Publisher publisher, String publishedProjectId,
                               String parentFolderId) {
        // String.valueOf turns a null published id into the text "null", which Map.of accepts
        // where it would reject a null value.
        send("PROJECT_REVIEW_PROJECT_PUBLISHED", publisher.getUserId(), review,
                Map.of("published_project_id", String.valueOf(publishedProjectId)));
    }

    @Override
    public void declineReviewerAssignment(ProjectReview review, String userId) {
        send("PROJECT_REVIEW_REVIEWER_DECLINED", userId, review, Map.of());
    }

    @Override
    public void declinePublisherAssignment(ProjectReview review, String userId) {
        send("PROJECT_REVIEW_PUBLISHER_DECLINED", userId, review, Map.of());
    }

    @Override
    public void closeReview(ProjectReview review) {
        send("PROJECT_REVIEW_CLOSED", review.getAuthorId(), review, Map.of());
    }

    /**
     * All events share this path, so review_id is added in one place.
     */
    private void send(String event, String userId, ProjectReview review, Map<String, ?> properties) {
        // Map.of results are immutable, so the properties are copied into a HashMap before
        // review_id is added; a caller key named review_id would be overwritten.
        Map<String, Object> all = new HashMap<>(properties);
        all.put("review_id", review.getId());
        trackingService.sendEvent(event, userId, all);
    }
}
