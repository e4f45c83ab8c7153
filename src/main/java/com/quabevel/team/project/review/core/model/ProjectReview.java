/*
 * Aggregate root of a review. The static start factory builds an open review, and every later
 * change goes through its methods. These methods check status and membership, change the id lists
 * or feedback, stamp updatedAt through touch, and then notify the activity log or the tracking
 * service. Comments are not held here: the review checks the caller and the target comment and
 * hands storage to CommentService. No method here stores the review itself, so a changed review
 * stays in memory until the caller saves it.
 */
package com.quabevel.team.project.review.core.model;

import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.team.project.review.api.ProjectReviewException;
import com.quabevel.team.project.review.api.representations.PostCommentRepresentation;
import com.quabevel.team.project.review.api.representations.UpdateCommentRepresentation;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;

/**
 * A review of a project: its author asks reviewers for feedback and publishers to publish it. While it is
 * open, its people comment on the project's entities; publishing ends it.
 */
@Getter
public class ProjectReview {
    /**
     * Role words placed into activity titles such as "as its reviewer" and "A publisher declined
     * the review".
     */
    private static final String REVIEWER = "reviewer";
    private static final String PUBLISHER = "publisher";

    /**
     * A random UUID set once in start; comments point back to it through their reviewId.
     */
    private String id;
    private String projectId;
    private String authorId;
    private String description;
    /**
     * Starts as OPEN and is changed by updateStatus, publishProject and close; only OPEN admits
     * feedback, new comments and publishing.
     */
    private ProjectReviewStatus status;
    /**
     * Starts empty, so a review from start has no reviewers until some are assigned; membership
     * checks use contains on these plain user ids.
     */
    private List<String> reviewerIds = new ArrayList<>();
    private List<String> publisherIds = new ArrayList<>();
    /**
     * Holds at most one entry per reviewer: submitFeedback drops the earlier entry first, and
     * removing a reviewer drops theirs.
     */
    private List<ReviewerFeedback> feedback = new ArrayList<>();
    /**
     * Set only by publishProject, from the id that the catalog call wrote into the request.
     */
    private String publishedProjectId;
    private Instant createdAt;
    private Instant updatedAt;

    // for the repository's JSON
    private ProjectReview() {
    }

    /**
     * Package-private, so new reviews come through Project.startReview. createdAt and updatedAt
     * share one instant, so a review that never changed shows equal timestamps.
     */
    static ProjectReview start(Project project, Author author, String description) {
        var review = new ProjectReview();
        review.id = UUID.randomUUID().toString();
        review.projectId = project.getId();
        review.authorId = author.getUserId();
        review.description = description;
        review.status = ProjectReviewStatus.OPEN;
        review.createdAt = Instant.now();
        review.updatedAt = review.createdAt;
        return review;
    }

    public boolean isReviewOpened() {
        return status == ProjectReviewStatus.OPEN;
    }

    /**
     * Replaces rather than appends: the given reviewers become the whole list, as in
     * updateReviewers.
     */
    public void assignReviewers(Collection<Reviewer> reviewers, ProjectReviewActivityLoggingService activity,
                                CatalogService catalogService) {
        updateReviewers(reviewers, catalogService, activity);
    }

    /**
     * Replaces the whole publisher list, as in updatePublishers.
     */
    public void assignPublishers(Collection<Publisher> publishers, ProjectReviewActivityLoggingService activity,
                                 CatalogService catalogService) {
        updatePublishers(publishers, catalogService, activity);
    }

    /** Only the author changes a review. */
    public void canBeUpdated(Author author) {
        // Throws instead of returning a boolean, so callers use it as a guard before they change
        // anything.
        if (!authorId.equals(author.getUserId())) {
            throw ProjectReviewException.accessDenied();
        }
    }

    public void updateDescription(String description) {
        // Stores whatever text it is given and only refreshes updatedAt.
        this.description = description;
        touch();
    }

    /** A missing status leaves it as it is. */
    public void updateStatus(ProjectReviewStatus newStatus, ProjectReviewTrackingService tracking) {
        // Tracking is told only when the status really changes; for example, OPEN to OPEN does
        // nothing and leaves updatedAt as it was.
        if (newStatus != null && newStatus != status) {
            status = newStatus;
            touch();
            tracking.updateStatus(this);
        }
    }

    /** The people added are told of it; feedback of reviewers taken off goes with them. */
    public void updateReviewers(Collection<Reviewer> reviewers, CatalogService catalogService,
                                ProjectReviewActivityLoggingService activity) {
        // distinct keeps the first occurrence of each id in order; for example, [a, b, a] becomes
        // [a, b].
        List<String> ids = reviewers.stream().map(Reviewer::getUserId).distinct().toList();
        // Computed against the old list before that list is replaced, so only newcomers are
        // logged: old [a, b] and new [b, c] logs only c. Reviewers who were removed are not
        // notified.
        activity.collaboratorsAssigned(this, ids.stream().filter(i -> !reviewerIds.contains(i)).toList(), REVIEWER);
        reviewerIds = new ArrayList<>(ids);
        // Drops feedback from reviewers who are no longer listed: old [a, b] with feedback from
        // both, then new [b, c], keeps only b's entry.
        feedback.removeIf(f -> !reviewerIds.contains(f.getReviewerId()));
        touch();
    }

    public void updatePublishers(Collection<Publisher> publishers, CatalogService catalogService,
                                 ProjectReviewActivityLoggingService activity) {
        List<String> ids = publishers.stream().map(Publisher::getUserId).distinct().toList();
        // Only new publishers are logged, as for reviewers; publishers have no feedback to prune.
        activity.collaboratorsAssigned(this, ids.stream().filter(i -> !publisherIds.contains(i)).toList(), PUBLISHER);
        publisherIds = new ArrayList<>(ids);
        touch();
    }

    public void submitFeedback(Reviewer reviewer, ReviewerFeedback reviewerFeedback,
                               ProjectReviewActivityLoggingService activity, CatalogService catalogService) {
        // The open check comes first, so a reviewer of a closed review gets the status error, not
        // reviewerNotFound.
        checkOpened();
        if (!hasReviewer(reviewer)) {
            throw ProjectReviewException.reviewerNotFound();
        }
        // Matches on the reviewer argument's id, not on reviewerFeedback's reviewerId, so the two
        // must agree to keep one entry per reviewer.
        feedback.removeIf(f -> f.getReviewerId().equals(reviewer.getUserId()));
        feedback.add(reviewerFeedback);
        touch();
        activity.feedbackSubmitted(this, reviewerFeedback);
    }

    /** The author, reviewers and publishers comment; a reply answers a top-level comment of the same review. */
    public ProjectReviewComment postComment(PostCommentRepresentation request, Collaborator author,
                                            CommentService comments, CollaboratorService collaborators) {
        // Checks run in order: open review, then membership, then parent. A closed review fails
        // before access is checked.
        checkOpened();
        checkTakesPart(author.getUserId());
        String entityId = request.getEntityId();
        if (request.getParentId() != null) {
            // existingComment also refuses a parent from another review, reporting it as not
            // found.
            ProjectReviewComment parent = existingComment(request.getParentId(), comments);
            // Replies go only one level deep: a parent that is itself a reply is refused.
            if (parent.getParentId() != null) {
                throw new OperationNotAllowedException("A reply cannot be answered");
            }
            // A reply always takes its parent's entity, whatever entityId the request sent, so a
            // thread stays on one entity.
            entityId = parent.getEntityId();
        }
        // The new comment starts OPEN with createdAt equal to updatedAt, and it is saved before it
        // is returned.
        var comment = ProjectReviewComment.create(id, entityId, request.getParentId(), author.getUserId(),
                request.getContent());
        comments.save(comment);
        return comment;
    }

    /** Its author changes a comment's text; anyone of the review resolves or reopens it. */
    public ProjectReviewComment updateComment(UpdateCommentRepresentation request, Collaborator author,
                                              CommentService comments, CollaboratorService collaborators) {
        // The caller must take part in the review before the comment is even looked up.
        checkTakesPart(author.getUserId());
        ProjectReviewComment comment = existingComment(request.getCommentId(), comments);
        // The author check applies only when the text really changes. Sending the same content, or
        // none, lets any participant go on to the status step.
        if (request.getContent() != null && !request.getContent().equals(comment.getContent())) {
            if (!comment.getAuthorId().equals(author.getUserId())) {
                throw ProjectReviewException.accessDenied();
            }
            comment.setContent(request.getContent());
        }
        if (request.getStatus() != null) {
            // The status string is stored as it was received.
            comment.setStatus(request.getStatus());
        }
        // updatedAt changes on every call, even when neither content nor status differed.
        comment.setUpdatedAt(Instant.now());
        comments.update(comment);
        return comment;
    }

    /** Only its author deletes a comment. */
    public void deleteComment(String commentId, CommentService comments, UserClientService users) {
        ProjectReviewComment comment = existingComment(commentId, comments);
        // The caller is read from UserClientService, and authorship is the only check, so a former
        // member can still delete their own comment.
        if (!comment.getAuthorId().equals(users.existingCurrentUserId())) {
            throw ProjectReviewException.accessDenied();
        }
        comments.delete(commentId);
    }

    public void publishProject(Publisher publisher, PublishProjectRequest request, CatalogService catalogService,
                               ProjectReviewActivityLoggingService activity) {
        checkOpened();
        if (!hasPublisher(publisher)) {
            throw ProjectReviewException.publisherNotFound();
        }
        // Catalog publishing runs before any state changes, so if it throws, the review stays open
        // and unchanged. The id on the next line is the one the catalog wrote into the request.
        catalogService.publishProject(request);
        publishedProjectId = request.getPublishedProjectId();
        // Set directly rather than through updateStatus, so the tracking service is not told of
        // this change.
        status = ProjectReviewStatus.PUBLISHED;
        touch();
        activity.projectPublished(this, publisher);
    }

    public boolean hasReviewer(Reviewer reviewer) {
        return reviewerIds.contains(reviewer.getUserId());
    }

    public boolean hasPublisher(Publisher publisher) {
        return publisherIds.contains(publisher.getUserId());
    }

    public void declineAssignmentByReviewer(Reviewer reviewer, CatalogService catalogService,
                                            ProjectReviewActivityLoggingService activity) {
        // List.remove drops the first match. An id that is not listed changes nothing, yet
        // updatedAt is still touched and a decline is still logged.
        reviewerIds.remove(reviewer.getUserId());
        feedback.removeIf(f -> f.getReviewerId().equals(reviewer.getUserId()));
        touch();
        activity.assignmentDeclined(this, reviewer.getUserId(), REVIEWER);
    }

    public void declineAssignmentByPublisher(Publisher publisher, CatalogService catalogService,
                                             ProjectReviewActivityLoggingService activity) {
        // Same as the reviewer case, with no feedback to drop.
        publisherIds.remove(publisher.getUserId());
        touch();
        activity.assignmentDeclined(this, publisher.getUserId(), PUBLISHER);
    }

    public void close() {
        // Closes from any status without telling tracking or activity; after this, checkOpened
        // refuses feedback, new comments and publishing.
        status = ProjectReviewStatus.CLOSED;
        touch();
    }

    public boolean takesPart(String userId) {
        // The author, any reviewer and any publisher count; every other id is refused by
        // checkTakesPart.
        return authorId.equals(userId) || reviewerIds.contains(userId) || publisherIds.contains(userId);
    }

    private ProjectReviewComment existingComment(String commentId, CommentService comments) {
        // A comment that exists but belongs to another review is reported as not found, so one
        // review cannot reach another's comments.
        return comments.getCommentById(commentId)
                .filter(c -> Objects.equals(c.getReviewId(), id))
                .orElseThrow(ProjectReviewException::commentNotFound);
    }

    private void checkTakesPart(String userId) {
        if (!takesPart(userId)) {
            throw ProjectReviewException.accessDenied();
        }
    }

    private void checkOpened() {
        if (!isReviewOpened()) {
            // The message names the current status in lower case, for example "The review is
            // closed".
            throw new OperationNotAllowedException("The review is " + status.name().toLowerCase());
        }
    }

    private void touch() {
        // Called by every review mutation so that updatedAt marks the last change. Comment edits
        // do not call it, since comments are stored outside the review.
        updatedAt = Instant.now();
    }
}
