/*
 * Turns review events into activity records of type project_review. Each record has the review id
 * as its object, plus an actor, a target and a readable title, and each is handed to
 * ActivityLoggingService one at a time.
 */
package com.quabevel.team.project.review.core.service;

import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;
import com.quabevel.team.project.review.core.model.ProjectReview;
import com.quabevel.team.project.review.core.model.ProjectReviewActivityLoggingService;
import com.quabevel.team.project.review.core.model.Publisher;
import com.quabevel.team.project.review.core.model.ReviewerFeedback;

import jakarta.inject.Inject;

import java.util.Collection;

public class ProjectReviewActivityLoggingServiceImpl implements ProjectReviewActivityLoggingService {
    private static final String TYPE = "project_review";

    private final ActivityLoggingService activityLoggingService;

    @Inject
    public ProjectReviewActivityLoggingServiceImpl(ActivityLoggingService activityLoggingService) {
        this.activityLoggingService = activityLoggingService;
    }

    @Override
    public void collaboratorsAssigned(ProjectReview review, Collection<String> userIds, String role) {
        // Logs one record per newly assigned user, with the review's author as actor and the
        // assignee as target; an empty list logs nothing.
        userIds.forEach(userId -> log(review, "assigned", review.getAuthorId(), userId,
                "You are asked to take part in a project review as its " + role));
    }

    @Override
    public void feedbackSubmitted(ProjectReview review, ReviewerFeedback feedback) {
        // The direction flips here: the reviewer acts and the author is the target. The title uses
        // the decision name in lower case, so CHANGES_REQUESTED becomes "changes_requested".
        log(review, "feedback", feedback.getReviewerId(), review.getAuthorId(),
                "Review feedback: " + feedback.getDecision().name().toLowerCase());
    }

    @Override
    public void projectPublished(ProjectReview review, Publisher publisher) {
        log(review, "published", publisher.getUserId(), review.getAuthorId(), "The reviewed project was published");
    }

    @Override
    public void assignmentDeclined(ProjectReview review, String userId, String role) {
        // The decliner acts and the author is the target; a role of reviewer gives "A reviewer
        // declined the review".
        log(review, "declined", userId, review.getAuthorId(), "A " + role + " declined the review");
    }

    /**
     * Shared builder, so every record carries the same type and uses the review id as its object.
     */
    private void log(ProjectReview review, String action, String actorId, String targetId, String title) {
        activityLoggingService.logActivity(ActivityRepresentation.builder()
                .type(TYPE)
                .action(action)
                .actorId(actorId)
                .objectId(review.getId())
                .targetId(targetId)
                .title(title)
                .build());
    }
}
