/*
 * Exposes project review operations over JSON-RPC: each annotated method binds named JSON
 * parameters, forwards them unchanged to the injected ProjectReviewService and returns its result,
 * so the class holds no logic or state beyond that one reference. Exception types are paired with
 * RPC error factories in a mapping built by createRpcExceptionsBuilder and passed to the
 * AbstractJsonRpcService constructor.
 */
package com.quabevel.team.project.review.infrastructure.rpc;

import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.quabevel.team.project.review.api.PagedCollection;
import com.quabevel.team.project.review.api.ProjectReviewException;
import com.quabevel.team.project.review.api.ProjectReviewService;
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
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;

@JsonRpcService
public class ProjectReviewRpcService extends AbstractJsonRpcService {

  /**
   * The only collaborator; every RPC method delegates to it, and it is set once through
   * constructor injection.
   */
  private final ProjectReviewService projectReviewService;

  @Inject
  public ProjectReviewRpcService(final ProjectReviewService projectReviewService) {
    // The super call must come first, before any instance method can run, so the exception mapping
    // comes from a static factory.
    super(createRpcExceptionsBuilder().build());
    this.projectReviewService = projectReviewService;
  }

  /**
   * Receives the whole creation request as one object under the parameter name context, like most
   * write methods here.
   */
  @JsonRpcMethod("create")
  public ProjectReviewRepresentation createReview(@JsonRpcParam("context") CreateProjectReviewRepresentation context) {
    return projectReviewService.create(context);
  }

  /**
   * Shares the Java name createReview with the create handler and is told apart by parameter type;
   * the RPC name update selects it, and it calls update rather than create.
   */
  @JsonRpcMethod("update")
  public ProjectReviewRepresentation createReview(@JsonRpcParam("context") UpdateProjectReviewRepresentation context) {
    return projectReviewService.update(context);
  }

  /**
   * Passes no user identity, so the current user has to be resolved by the service rather than
   * taken from the request.
   */
  @JsonRpcMethod("get_own_and_incoming_for_current_user")
  public Collection<ProjectReviewRepresentation> getOwnAndIncomingForCurrentUser() {
    return projectReviewService.getOwnAndIncomingForCurrentUser();
  }

  /**
   * Looks the tree up by review id, not by project id, through getProjectTreeByReviewId.
   */
  @JsonRpcMethod("get_project_tree")
  public ProjectTreeRepresentation getProjectTree(@JsonRpcParam("review_id") String reviewId) {
    return projectReviewService.getProjectTreeByReviewId(reviewId);
  }

  @JsonRpcMethod("get_reviewer_candidates")
  public Collection<ReviewerCandidateRepresentation> getReviewerCandidates(@JsonRpcParam("project_id") String projectId) {
    return projectReviewService.getReviewerCandidate(projectId);
  }

  @JsonRpcMethod("get_publisher_candidates")
  public Collection<PublisherCandidateRepresentation> getPublisherCandidates(@JsonRpcParam("project_id") String projectId) {
    return projectReviewService.getPublisherCandidate(projectId);
  }

  @JsonRpcMethod("submit_feedback")
  public ProjectReviewRepresentation submitReviewFeedback(@JsonRpcParam("context") SubmitReviewFeedbackRepresentation feedback) {
    return projectReviewService.submitReviewFeedback(feedback);
  }

  @JsonRpcMethod("post_comment")
  public ProjectReviewCommentRepresentation postComment(@JsonRpcParam("context") PostCommentRepresentation comment) {
    return projectReviewService.postComment(comment);
  }

  @JsonRpcMethod("update_comment")
  public ProjectReviewCommentRepresentation updateComment(@JsonRpcParam("context") UpdateCommentRepresentation comment) {
    return projectReviewService.updateComment(comment);
  }

  /**
   * Returns void, so a successful call yields an empty result and failures show up only as thrown
   * exceptions.
   */
  @JsonRpcMethod("delete_comment")
  public void deleteComment(@JsonRpcParam("context") DeleteCommentRequestRepresentation request) {
    projectReviewService.deleteComment(request);
  }

  /**
   * Scopes comments by both the review and one entity within it.
   */
  @JsonRpcMethod("get_comments_by_entity_id")
  public Collection<ProjectReviewCommentRepresentation> getCommentsByEntityId(@JsonRpcParam("review_id") String reviewId,
                                                                              @JsonRpcParam("entity_id") String entityId) {
    return projectReviewService.getCommentsByEntityId(reviewId, entityId);
  }

  /**
   * Returns only top-level comments, filtered by the given status strings; page and count go to
   * the service with no check here, so their base and limits are set there. Replies are fetched
   * separately through get_replies.
   */
  @JsonRpcMethod("get_comments")
  public PagedCollection<ProjectReviewCommentRepresentation> getComments(@JsonRpcParam("review_id") String reviewId,
                                                                         @JsonRpcParam("statuses") Collection<String> statuses,
                                                                         @JsonRpcParam("page") int page,
                                                                         @JsonRpcParam("count") int count) {
    return projectReviewService.getTopLevelCommentsByReviewId(reviewId, statuses, page, count);
  }

  /**
   * Pages through the replies of a single comment identified by comment_id, the counterpart to the
   * top-level listing above.
   */
  @JsonRpcMethod("get_replies")
  public PagedCollection<ProjectReviewCommentRepresentation> getReplies(@JsonRpcParam("comment_id") String commentId,
                                                                        @JsonRpcParam("page") int page,
                                                                        @JsonRpcParam("count") int count) {
    return projectReviewService.getReplies(commentId, page, count);
  }

  @JsonRpcMethod("get_entity_diff")
  public EntityDiffRepresentation getEntityDiff(@JsonRpcParam("review_id") String reviewId,
                                                @JsonRpcParam("entity_id") String entityId) {
    return projectReviewService.getEntityDiff(reviewId, entityId);
  }

  /**
   * Takes no filter argument and returns catalog trees keyed by string, so which projects count as
   * visible is decided by the service.
   */
  @JsonRpcMethod("get_visible_projects_tree")
  public Map<String, CatalogTreeRepresentation> getVisibleProjectsTree() {
    return projectReviewService.getVisibleProjectsTree();
  }

  /**
   * Binds the JSON parameter review_id to the projectId argument and passes it on as is.
   */
  @JsonRpcMethod("get_project_publication_details")
  public ProjectPublicationDetailsRepresentation getProjectPublicationDetails(@JsonRpcParam("review_id") String projectId) {
    return projectReviewService.getProjectPublicationDetails(projectId);
  }

  @JsonRpcMethod("publish_project")
  public ProjectReviewRepresentation publishProject(@JsonRpcParam("context") PublishProjectRequestRepresentation projectPublicationDetails) {
    return projectReviewService.publishProject(projectPublicationDetails);
  }

  /**
   * Reviewer and publisher declines are separate RPC names calling separate service methods, each
   * keyed only by review id.
   */
  @JsonRpcMethod("decline_assignment_by_reviewer")
  public ProjectReviewRepresentation declineAssignmentByReviewer(@JsonRpcParam("review_id") String reviewId) {
    return projectReviewService.declineAssignmentByReviewer(reviewId);
  }

  @JsonRpcMethod("decline_assignment_by_publisher")
  public ProjectReviewRepresentation declineAssignmentByPublisher(@JsonRpcParam("review_id") String reviewId) {
    return projectReviewService.declineAssignmentByPublisher(reviewId);
  }

  /**
   * PermissionDeniedException and OperationNotAllowedException both become ForbiddenException, so
   * a client sees one forbidden error for either. ProjectReviewException keeps its code in
   * ProjectReviewRpcException, and ValidationException keeps only its message. Each factory copies
   * getMessage from the caught exception.
   */
  private static AbstractJsonRpcService.RpcExceptionsMappingBuilder createRpcExceptionsBuilder() {
    return new AbstractJsonRpcService.RpcExceptionsMappingBuilder().put(PermissionDeniedException.class,
        e -> new ForbiddenException(e.getMessage())).put(ProjectReviewException.class,
        e -> new ProjectReviewRpcException(e.getMessage(), e.getCode())).put(OperationNotAllowedException.class,
        e -> new ForbiddenException(e.getMessage())).put(ValidationException.class,
        e -> new ValidationRpcException(e.getMessage()));
  }
}
