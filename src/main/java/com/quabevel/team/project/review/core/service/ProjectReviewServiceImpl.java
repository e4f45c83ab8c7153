/*
 * Implements the project review workflow: starting and editing reviews, collecting reviewer
 * feedback, threaded comments, entity diffs against the published copy, publishing, and declining
 * assignments. Nearly every operation follows one path: load the review or project, throwing a
 * ProjectReviewException when it is absent; resolve the current user into a collaborator role;
 * apply the change on the domain object, passing in the collaborating services; persist it through
 * the repository; then record it with the tracking service. Results are turned into API
 * representations by the mapper. All public methods run in a transaction, and all but the bulk
 * close require the ADMIN or USER role.
 */
package com.quabevel.team.project.review.core.service;

import com.quabevel.pro.action.common.api.TriggerType;
import com.quabevel.pro.action.common.api.trigger.TriggerEvent;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.project.review.api.PagedCollection;
import com.quabevel.team.project.review.api.ProjectReviewException;
import com.quabevel.team.project.review.api.ProjectReviewService;
import com.quabevel.team.project.review.api.event.ProjectReviewCreatedEvent;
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
import com.quabevel.team.project.review.core.model.Author;
import com.quabevel.team.project.review.core.model.CatalogService;
import com.quabevel.team.project.review.core.model.CatalogTree;
import com.quabevel.team.project.review.core.model.Collaborator;
import com.quabevel.team.project.review.core.model.CollaboratorService;
import com.quabevel.team.project.review.core.model.CommentService;
import com.quabevel.team.project.review.core.model.Project;
import com.quabevel.team.project.review.core.model.ProjectDetails;
import com.quabevel.team.project.review.core.model.ProjectReview;
import com.quabevel.team.project.review.core.model.ProjectReviewActivityLoggingService;
import com.quabevel.team.project.review.core.model.ProjectReviewComment;
import com.quabevel.team.project.review.core.model.ProjectReviewRepository;
import com.quabevel.team.project.review.core.model.ProjectReviewStatus;
import com.quabevel.team.project.review.core.model.ProjectReviewTrackingService;
import com.quabevel.team.project.review.core.model.PublishProjectRequest;
import com.quabevel.team.project.review.core.model.Publisher;
import com.quabevel.team.project.review.core.model.Reviewer;
import com.quabevel.team.project.review.core.model.ReviewerFeedback;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless apart from the injected services, so each call depends only on repository and catalog
 * state and on the current user.
 */
public class ProjectReviewServiceImpl implements ProjectReviewService {
    private static final Logger log = LoggerFactory.getLogger(ProjectReviewServiceImpl.class);

    private final ProjectReviewRepository projectReviewRepository;
    private final CollaboratorService collaboratorService;
    private final CatalogService catalogService;
    private final UserClientService userClientService;
    private final ProjectReviewMapper projectReviewMapper;
    private final CommentService commentService;
    private final ProjectReviewActivityLoggingService activityService;
    private final ProjectReviewTrackingService trackingService;
    private final EventPublisher eventPublisher;

    /**
     * All nine dependencies are required; none is checked for null here, so a missing one surfaces
     * only when a method first uses it.
     */
    @Inject
    public ProjectReviewServiceImpl(final ProjectReviewRepository projectReviewRepository,
                                    final CollaboratorService collaboratorService,
                                    final CatalogService catalogService,
                                    final UserClientService userClientService,
                                    final ProjectReviewMapper projectReviewMapper,
                                    final CommentService commentService,
                                    final ProjectReviewActivityLoggingService activityService,
                                    final ProjectReviewTrackingService trackingService,
                                    final EventPublisher eventPublisher) {
        this.projectReviewRepository = projectReviewRepository;
        this.collaboratorService = collaboratorService;
        this.catalogService = catalogService;
        this.userClientService = userClientService;
        this.projectReviewMapper = projectReviewMapper;
        this.commentService = commentService;
        this.activityService = activityService;
        this.trackingService = trackingService;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Opens a new review for a project that has no open review yet, with the caller as author.
     */
    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation create(final CreateProjectReviewRepresentation projectReviewRepresentation) {
        // The author is always the signed-in user, never a value taken from the request.
        final var authorId = userClientService.existingCurrentUser().getUniqueId();

        final var project = catalogService.getProjectById(projectReviewRepresentation.getProjectId()).orElseThrow(ProjectReviewException::projectNotFound);
        // Only one open review per project is allowed; the check runs before any collaborator is
        // resolved or anything is written.
        if (project.isReviewOpened(projectReviewRepository)) {
            throw ProjectReviewException.projectReviewAlreadyExists(project.getName());
        }
        // Reviewers and publishers are resolved before the review object exists, so an
        // unresolvable collaborator fails the call before anything is created.
        final var author = collaboratorService.authorFrom(authorId);
        final var reviewers = collaboratorService.reviewersFrom(projectReviewRepresentation.getReviewers());
        final var publishers = collaboratorService.publishersFrom(projectReviewRepresentation.getPublishers());
        // The review is produced by the project itself and then receives its reviewers and
        // publishers, each assignment also given the activity and catalog services.
        final ProjectReview projectReview = project.startReview(author, projectReviewRepresentation.getDescription());
        projectReview.assignReviewers(reviewers, activityService, catalogService);
        projectReview.assignPublishers(publishers, activityService, catalogService);

        // Persisting comes before tracking and both events, so if any earlier step throws, nothing
        // is tracked or published. The created event carries author, review and project ids; the
        // trigger event carries only the project id.
        projectReviewRepository.create(projectReview);
        trackingService.createReview(projectReview);
        eventPublisher.publish(new ProjectReviewCreatedEvent(authorId, projectReview.getId(), project.getId()));
        eventPublisher.publish(new TriggerEvent(TriggerType.REVIEW_CREATED, project.getId()));
        return projectReviewMapper.toRepresentation(projectReview, collaboratorService, catalogService);
    }

    /**
     * Replaces the description, status, reviewers and publishers of an existing review in a single
     * call.
     */
    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation update(final UpdateProjectReviewRepresentation projectReviewRepresentation) {
        final ProjectReview review = projectReviewRepository.getReviewById(projectReviewRepresentation.getId())
                .orElseThrow(ProjectReviewException::projectReviewNotFound);
        // The request's full lists are resolved into the new reviewer and publisher sets; they are
        // passed as a whole to updateReviewers and updatePublishers rather than applied as
        // additions.
        Collection<Reviewer> reviewers = collaboratorService.reviewersFrom(projectReviewRepresentation.getReviewers());
        Collection<Publisher> publishers = collaboratorService.publishersFrom(projectReviewRepresentation.getPublishers());
        Author updatedBy = collaboratorService.authorFrom(userClientService.existingCurrentUser().getUniqueId());
        // The status arrives in API form and is converted to the domain enum before any change is
        // made.
        ProjectReviewStatus newStatus = projectReviewMapper.fromRepresentation(projectReviewRepresentation.getStatus());

        // The editor check runs before the description, status and collaborator updates, so it
        // comes ahead of every mutation.
        review.canBeUpdated(updatedBy);
        review.updateDescription(projectReviewRepresentation.getDescription());
        // Status changes receive the tracking service directly, unlike the other updates, which
        // receive the catalog and activity services.
        review.updateStatus(newStatus, trackingService);
        review.updateReviewers(reviewers, catalogService, activityService);
        review.updatePublishers(publishers, catalogService, activityService);
        projectReviewRepository.update(review);
        return projectReviewMapper.toRepresentation(review, collaboratorService, catalogService);
    }

    /**
     * Returns reviews the current user authored together with reviews assigned to them, as the
     * repository query selects them, in the repository's order.
     */
    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public Collection<ProjectReviewRepresentation> getOwnAndIncomingForCurrentUser() {
        final String collaboratorId = userClientService.existingCurrentUser().getUniqueId();
        Collection<ProjectReview> reviews = projectReviewRepository.getOwnAndIncomingForUser(collaboratorId);
        return reviews.stream()
                .map(review -> projectReviewMapper.toRepresentation(review, collaboratorService, catalogService))
                .toList();
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation getReviewById(String reviewId) {
        ProjectReview review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        return projectReviewMapper.toRepresentation(review, collaboratorService, catalogService);
    }


    /**
     * Builds the project tree shown for a review, annotated with comment markers and modified
     * flags.
     */
    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectTreeRepresentation getProjectTreeByReviewId(String reviewId) {
        ProjectReview review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        final var project = catalogService.getProjectById(review.getProjectId()).orElseThrow(ProjectReviewException::projectNotFound);
        // Read access to the project is checked before the tree or comments are loaded.
        if (!catalogService.canView(project.getId())) {
            throw ProjectReviewException.accessDenied();
        }
        final var tree = catalogService.getProjectTreeById(project.getId()).orElseThrow(ProjectReviewException::projectTreeNotFound);
        // Only top-level comments are attached to the tree nodes; replies are not loaded here.
        final Collection<ProjectReviewComment> comments = commentService.getTopLevelCommentsByReviewId(review.getId());

        tree.addCommentIdentifier(comments);

        final var publishedProject = catalogService.getPublishedProject(project);
        // A missing published copy is accepted only when none exists at all. If one exists but
        // cannot be obtained, the call fails rather than flag every entity against nothing; when
        // none exists, null is passed on as the comparison base.
        if (publishedProject.isEmpty() && catalogService.isPublishedProjectExists(project)) {
            throw ProjectReviewException.notEnoughPermissions();
        }
        tree.addModifiedFlags(catalogService, project, publishedProject.orElse(null));

        return projectReviewMapper.toProjectTreeRepresentation(tree);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public List<ReviewerCandidateRepresentation> getReviewerCandidate(final String projectId) {
        final Project project = catalogService.getProjectById(projectId).orElseThrow(ProjectReviewException::projectNotFound);

        // Candidates are looked up by the project's id from the catalog, not by the raw argument,
        // so an unknown id fails with projectNotFound first.
        return catalogService.getReviewerCandidates(project.getId()).stream()
                .map(projectReviewMapper::toReviewerCandidateRepresentation)
                .toList();
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public List<PublisherCandidateRepresentation> getPublisherCandidate(final String projectId) {
        // Same existence check as for reviewer candidates, but the candidate query receives the
        // whole Project object.
        final Project project = catalogService.getProjectById(projectId).orElseThrow(ProjectReviewException::projectNotFound);
        return catalogService.getPublisherCandidates(project).stream()
                .map(projectReviewMapper::toPublisherCandidateRepresentation)
                .toList();
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation submitReviewFeedback(SubmitReviewFeedbackRepresentation feedbackRepresentation) {
        // Records the current user's feedback on a review, with the caller resolved as a Reviewer.
        ProjectReview review = projectReviewRepository.getReviewById(feedbackRepresentation.getReviewId()).orElseThrow(ProjectReviewException::projectReviewNotFound);
        Reviewer reviewer = collaboratorService.reviewerFrom(userClientService.existingCurrentUser().getUniqueId());
        // The mapper binds the feedback to the resolved reviewer, so the author of the feedback is
        // always the caller.
        ReviewerFeedback feedback = projectReviewMapper.fromRepresentation(reviewer, feedbackRepresentation);

        review.submitFeedback(reviewer, feedback, activityService, catalogService);
        // The review is saved before the feedback is tracked; if saving throws, no tracking entry
        // is written.
        projectReviewRepository.update(review);

        trackingService.addFeedback(review, feedback);
        return projectReviewMapper.toRepresentation(review, collaboratorService, catalogService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewCommentRepresentation postComment(final PostCommentRepresentation postCommentRequest) {
        // Adds a comment authored by the current user. The comment service is handed to the
        // review, which returns the new comment.
        ProjectReview review = projectReviewRepository.getReviewById(postCommentRequest.getReviewId()).orElseThrow(ProjectReviewException::projectReviewNotFound);
        Collaborator commentAuthor = collaboratorService.collaboratorFrom(userClientService.existingCurrentUser().getUniqueId());
        ProjectReviewComment comment = review.postComment(postCommentRequest, commentAuthor, commentService, collaboratorService);
        // Unlike the other write operations, this path makes no projectReviewRepository.update
        // call; only the returned comment is tracked and mapped.
        trackingService.postComment(review, comment);
        return projectReviewMapper.toRepresentation(comment, collaboratorService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewCommentRepresentation updateComment(final UpdateCommentRepresentation comment) {
        // Edits an existing comment through the review, with the current user passed in as the
        // acting collaborator.
        ProjectReview review = projectReviewRepository.getReviewById(comment.getReviewId()).orElseThrow(ProjectReviewException::projectReviewNotFound);
        Collaborator commentAuthor = collaboratorService.collaboratorFrom(userClientService.existingCurrentUser().getUniqueId());
        var updatedComment = review.updateComment(comment, commentAuthor, commentService, collaboratorService);
        trackingService.updateComment(review, updatedComment);
        return projectReviewMapper.toRepresentation(updatedComment, collaboratorService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public void deleteComment(final DeleteCommentRequestRepresentation request) {
        ProjectReview review = projectReviewRepository.getReviewById(request.getReviewId()).orElseThrow(ProjectReviewException::projectReviewNotFound);
        // The comment is fetched by its own id, independent of the review, and a missing comment
        // fails before any tracking or deletion.
        ProjectReviewComment comment = commentService.getCommentById(request.getCommentId()).orElseThrow(ProjectReviewException::commentNotFound);
        // Tracking runs first, while the comment still exists, and the review performs the removal
        // only afterwards.
        trackingService.deleteComment(review, comment);
        review.deleteComment(comment.getId(), commentService, userClientService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public PagedCollection<ProjectReviewCommentRepresentation> getTopLevelCommentsByReviewId(final String reviewId,
                                                                                             final Collection<String> statuses,
                                                                                             final int page,
                                                                                             final int count) {
        // Confirms the review exists, then pages its top-level comments filtered by the given
        // statuses; page and count go straight to the comment service.
        final var review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        final var comments = commentService.getTopLevelCommentsByReviewId(review.getId(), statuses, page, count);
        return projectReviewMapper.toPagedCommentsRepresentation(comments, catalogService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public Collection<ProjectReviewCommentRepresentation> getCommentsByEntityId(final String reviewId, final String entityId) {
        // Shares its lookup with getEntityDiff, so both return the same newest-first comment list
        // for an entity.
        return getReviewCommentsByEntityId(reviewId, entityId);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public PagedCollection<ProjectReviewCommentRepresentation> getReplies(final String commentId, final int page, final int count) {
        // No review lookup happens here: replies are paged by comment id alone.
        final var comments = commentService.getReplies(commentId, page, count);
        return projectReviewMapper.toPagedCommentsRepresentation(comments, catalogService);
    }

    /**
     * Produces a side-by-side diff of one entity: the published original, the current version, and
     * that entity's comments.
     */
    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public EntityDiffRepresentation getEntityDiff(final String reviewId, final String entityId) {
        final var review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        final var project = catalogService.getProjectById(review.getProjectId()).orElseThrow(ProjectReviewException::projectNotFound);
        // An empty optional means the project has no published copy, and the diff then has no
        // original side.
        Optional<Project> publishedProject = catalogService.getPublishedProject(project);

        // The details are loaded eagerly whenever a published copy exists, before the original
        // entity is searched for.
        Optional<ProjectDetails> publishedProjectDetails = publishedProject.map(catalogService::getProjectDetails);

        final var modifiedEntity = catalogService.getExistingEntityById(entityId);
        final var modifiedEntityContent = catalogService.getEntityContent(entityId);

        // With no published copy, flatMap skips the search, both the original entity and its
        // content stay empty, and the mapper receives null, null for the original side.
        final var originalEntity = publishedProject.flatMap(p -> catalogService.findOriginalEntity(project, p, publishedProjectDetails.orElse(null), modifiedEntity));
        final var originalEntityContent = originalEntity.map(e -> catalogService.getEntityContent(e.getId()));
        return new EntityDiffRepresentation(
                projectReviewMapper.toEntityRepresentation(originalEntity.orElse(null), originalEntityContent.orElse(null)),
                projectReviewMapper.toEntityRepresentation(modifiedEntity, modifiedEntityContent),
                getReviewCommentsByEntityId(reviewId, entityId));
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public Map<String, CatalogTreeRepresentation> getVisibleProjectsTree() {
        Map<String, CatalogTree> visibleProjectsTree = catalogService.getVisibleProjectsTree();
        // Keys are copied unchanged and each tree is mapped on its own. For example, a map of key
        // "p1" to tree T becomes "p1" to the representation of T; keySet keys are unique, so toMap
        // never meets a duplicate key.
        return visibleProjectsTree.keySet().stream()
                .collect(Collectors.toMap(Function.identity(), key -> projectReviewMapper.toCatalogTreeRepresentation(visibleProjectsTree.get(key))));
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectPublicationDetailsRepresentation getProjectPublicationDetails(String reviewId) {
        ProjectReview review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        final var project = catalogService.getProjectById(review.getProjectId()).orElseThrow(ProjectReviewException::projectNotFound);
        // Publication details come from the project itself, which reads them through the catalog
        // service.
        ProjectDetails projectPublicationDetails = project.getProjectPublicationDetails(catalogService);
        return projectReviewMapper.toProjectPublicationDetailsRepresentation(projectPublicationDetails);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation publishProject(PublishProjectRequestRepresentation publishProjectRequestRepresentation) {
        // Publishes the reviewed project by the current user, acting as a Publisher.
        ProjectReview review = projectReviewRepository.getReviewById(publishProjectRequestRepresentation.getReviewId()).orElseThrow(ProjectReviewException::projectReviewNotFound);
        final var project = catalogService.getProjectById(review.getProjectId()).orElseThrow(ProjectReviewException::projectNotFound);
        // The mapper combines the loaded project with the request, and the target published
        // project id and parent folder id are read back from this domain request.
        final PublishProjectRequest request = projectReviewMapper.fromRepresentation(project, publishProjectRequestRepresentation);
        Publisher publisher = collaboratorService.publisherFrom(userClientService.existingCurrentUser().getUniqueId());
        // Publishing goes through the review, then the review is saved and the tracking entry
        // records the publisher and the same two ids taken from the request.
        review.publishProject(publisher, request, catalogService, activityService);
        projectReviewRepository.update(review);
        trackingService.publishProject(review, publisher, request.getPublishedProjectId(), request.getParentFolderId());
        return projectReviewMapper.toRepresentation(review, collaboratorService, catalogService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation declineAssignmentByReviewer(final String reviewId) {
        final ProjectReview review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        // The caller is resolved as a Reviewer, then checked against the review's assignments; a
        // user who is not assigned gets reviewerNotFound.
        final Reviewer reviewer = collaboratorService.reviewerFrom(userClientService.existingCurrentUserId());

        if (!review.hasReviewer(reviewer)) {
            throw ProjectReviewException.reviewerNotFound();
        }

        // Only after the membership check does the review drop the assignment, followed by
        // persistence and tracking by user id.
        review.declineAssignmentByReviewer(reviewer, catalogService, activityService);
        projectReviewRepository.update(review);
        trackingService.declineReviewerAssignment(review, reviewer.getUserId());
        return projectReviewMapper.toRepresentation(review, collaboratorService, catalogService);
    }

    @Override
    @RequiresPermissions(
            roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER}
    )
    @Transactional
    public ProjectReviewRepresentation declineAssignmentByPublisher(final String reviewId) {
        final ProjectReview review = projectReviewRepository.getReviewById(reviewId).orElseThrow(ProjectReviewException::projectReviewNotFound);
        // Same flow as declining a reviewer assignment, but for publishers; a user not assigned as
        // publisher gets publisherNotFound.
        final Publisher publisher = collaboratorService.publisherFrom(userClientService.existingCurrentUserId());

        if (!review.hasPublisher(publisher)) {
            throw ProjectReviewException.publisherNotFound();
        }

        review.declineAssignmentByPublisher(publisher, catalogService, activityService);
        projectReviewRepository.update(review);
        trackingService.declinePublisherAssignment(review, publisher.getUserId());
        return projectReviewMapper.toRepresentation(review, collaboratorService, catalogService);
    }

    /**
     * Closes every open review of a project. This is the only public operation here without a role
     * requirement.
     */
    @Override
    @Transactional
    public void closeAllReviewsByProjectId(final String projectId) {
        final Collection<ProjectReview> reviews = projectReviewRepository.getReviewsByProjectId(projectId);
        // Reviews that are already closed are skipped, so repeating the call changes and tracks
        // nothing. With two open reviews and one closed, two are closed, saved and tracked, one at
        // a time.
        reviews.stream().filter(ProjectReview::isReviewOpened).forEach(review -> {
            review.close();
            projectReviewRepository.update(review);
            trackingService.closeReview(review);
        });
    }

    /**
     * Fetches top-level comments for one entity in a review and orders them newest first.
     */
    private Collection<ProjectReviewCommentRepresentation> getReviewCommentsByEntityId(final String reviewId, final String entityId) {
        // The comparator compares c2 against c1, reversing natural order. For example, comments
        // created at times T1 and T2, with T1 earlier, come out as T2 then T1.
        return commentService.getTopLevelCommentsByReviewIdAndEntityId(reviewId, entityId).stream()
                .map(comment -> projectReviewMapper.toRepresentation(comment, collaboratorService))
                .sorted((c1, c2) -> c2.getCreatedAt().compareTo(c1.getCreatedAt()))
                .toList();
    }
}
