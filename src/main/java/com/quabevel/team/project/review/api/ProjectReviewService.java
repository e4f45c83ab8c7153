/*
 * Declares the operations on project reviews. These cover creating and updating a review, reading
 * it with its tree, candidates, comments and diffs, giving feedback, publishing and declining an
 * assignment. Requests come in and results go out as representation objects, so callers never
 * touch the core model. Paged reads return a PagedCollection whose totalCount covers every match.
 */
package com.quabevel.team.project.review.api;

import com.quabevel.team.project.review.api.representations.CatalogTreeRepresentation;
import com.quabevel.team.project.review.api.representations.CreateProjectReviewRepresentation;
import com.quabevel.team.project.review.api.representations.DeleteCommentRequestRepresentation;
import com.quabevel.team.project.review.api.representations.EntityDiffRepresentation;
import com.quabevel.team.project.review.api.representations.PostCommentRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectPublicationDetailsRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectReviewCommentRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectReviewRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectTreeRepresentation;
import com.quabevel.team.project.review.api.representations.PublishProjectRequestRepresentation;
import com.quabevel.team.project.review.api.representations.PublisherCandidateRepresentation;
import com.quabevel.team.project.review.api.representations.ReviewerCandidateRepresentation;
import com.quabevel.team.project.review.api.representations.SubmitReviewFeedbackRepresentation;
import com.quabevel.team.project.review.api.representations.UpdateCommentRepresentation;
import com.quabevel.team.project.review.api.representations.UpdateProjectReviewRepresentation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Reviews of a project before a publisher publishes it. */
public interface ProjectReviewService {
    ProjectReviewRepresentation create(CreateProjectReviewRepresentation review);

    ProjectReviewRepresentation update(UpdateProjectReviewRepresentation review);

    /**
     * Takes no user parameter; the current user comes from the calling context, and the result is
     * not paged.
     */
    Collection<ProjectReviewRepresentation> getOwnAndIncomingForCurrentUser();

    ProjectReviewRepresentation getReviewById(String reviewId);

    ProjectTreeRepresentation getProjectTreeByReviewId(String reviewId);

    /**
     * Takes a project id rather than a review id, so candidates can be listed before create is
     * called with the chosen reviewers.
     */
    List<ReviewerCandidateRepresentation> getReviewerCandidate(String projectId);

    List<PublisherCandidateRepresentation> getPublisherCandidate(String projectId);

    ProjectReviewRepresentation submitReviewFeedback(SubmitReviewFeedbackRepresentation feedback);

    ProjectReviewCommentRepresentation postComment(PostCommentRepresentation comment);

    ProjectReviewCommentRepresentation updateComment(UpdateCommentRepresentation comment);

    void deleteComment(DeleteCommentRequestRepresentation request);

    /**
     * Returns one page of a review's top-level comments whose status is among the given statuses;
     * page and count select the page.
     */
    PagedCollection<ProjectReviewCommentRepresentation> getTopLevelCommentsByReviewId(String reviewId,
                                                                                      Collection<String> statuses,
                                                                                      int page, int count);

    Collection<ProjectReviewCommentRepresentation> getCommentsByEntityId(String reviewId, String entityId);

    /**
     * Pages through the replies to one comment in the same way, looked up by comment id alone.
     */
    PagedCollection<ProjectReviewCommentRepresentation> getReplies(String commentId, int page, int count);

    EntityDiffRepresentation getEntityDiff(String reviewId, String entityId);

    Map<String, CatalogTreeRepresentation> getVisibleProjectsTree();

    ProjectPublicationDetailsRepresentation getProjectPublicationDetails(String reviewId);

    /**
     * The request carries the review id, a version, release notes and whether that version becomes
     * the latest.
     */
    ProjectReviewRepresentation publishProject(PublishProjectRequestRepresentation request);

    /**
     * Reviewer and publisher decline through separate methods, each taking only the review id.
     */
    ProjectReviewRepresentation declineAssignmentByReviewer(String reviewId);

    ProjectReviewRepresentation declineAssignmentByPublisher(String reviewId);

    /** Closes the open reviews of a project, for example when it is removed. */
    void closeAllReviewsByProjectId(String projectId);
}
