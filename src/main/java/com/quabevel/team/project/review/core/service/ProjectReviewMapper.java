/*
 * Converts between the review model and the API representations. Outgoing review and comment views
 * turn every user id into a display name through CollaboratorService.nameOf and look up project or
 * entity names in the catalog, leaving null where the catalog has none. Incoming strings become
 * enums through Validations.checkEnum, and new feedback is stamped with the current time. Some
 * methods take a CollaboratorService argument while others use the injected one, so the two differ
 * only if a caller passes another instance. Catalog trees are converted recursively.
 */
package com.quabevel.team.project.review.core.service;

import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.validation.Validations;
import com.quabevel.team.project.review.api.PagedCollection;
import com.quabevel.team.project.review.api.representations.CatalogTreeRepresentation;
import com.quabevel.team.project.review.api.representations.EntityDiffRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectPublicationDetailsRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectReviewCommentRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectReviewRepresentation;
import com.quabevel.team.project.review.api.representations.ProjectTreeRepresentation;
import com.quabevel.team.project.review.api.representations.PublishProjectRequestRepresentation;
import com.quabevel.team.project.review.api.representations.PublisherCandidateRepresentation;
import com.quabevel.team.project.review.api.representations.ReviewerCandidateRepresentation;
import com.quabevel.team.project.review.api.representations.SubmitReviewFeedbackRepresentation;
import com.quabevel.team.project.review.core.model.CatalogService;
import com.quabevel.team.project.review.core.model.CatalogTree;
import com.quabevel.team.project.review.core.model.Collaborator;
import com.quabevel.team.project.review.core.model.CollaboratorService;
import com.quabevel.team.project.review.core.model.Project;
import com.quabevel.team.project.review.core.model.ProjectDetails;
import com.quabevel.team.project.review.core.model.ProjectReview;
import com.quabevel.team.project.review.core.model.ProjectReviewComment;
import com.quabevel.team.project.review.core.model.ProjectReviewStatus;
import com.quabevel.team.project.review.core.model.PublishProjectRequest;
import com.quabevel.team.project.review.core.model.Reviewer;
import com.quabevel.team.project.review.core.model.ReviewerFeedback;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.List;

public class ProjectReviewMapper {
    /**
     * The injected instance, used by the paged comment view and the candidate conversions; the
     * other methods use the one passed in.
     */
    private final CollaboratorService collaboratorService;

    @Inject
    public ProjectReviewMapper(CollaboratorService collaboratorService) {
        this.collaboratorService = collaboratorService;
    }

    public ProjectReviewRepresentation toRepresentation(ProjectReview review, CollaboratorService collaborators,
                                                        CatalogService catalogService) {
        // A project the catalog no longer finds leaves the name null instead of failing.
        var projectName = catalogService.getProjectById(review.getProjectId()).map(Project::getName).orElse(null);
        // Each reviewer's decision is the name of their feedback entry, or null before they give
        // one. Since a review keeps at most one entry per reviewer, findFirst picks that entry.
        // For example, reviewers [a, b] with only a approved give APPROVED and null.
        List<ProjectReviewRepresentation.Member> reviewers = review.getReviewerIds().stream()
                .map(id -> new ProjectReviewRepresentation.Member(id, collaborators.nameOf(id), review.getFeedback()
                        .stream().filter(f -> f.getReviewerId().equals(id)).findFirst()
                        .map(f -> f.getDecision().name()).orElse(null)))
                .toList();
        // Publishers never carry a decision.
        List<ProjectReviewRepresentation.Member> publishers = review.getPublisherIds().stream()
                .map(id -> new ProjectReviewRepresentation.Member(id, collaborators.nameOf(id), null))
                .toList();
        // The author appears as a member with a null decision and is named through nameOf like
        // everyone else.
        return new ProjectReviewRepresentation(review.getId(), review.getProjectId(), projectName,
                new ProjectReviewRepresentation.Member(review.getAuthorId(), collaborators.nameOf(review.getAuthorId()), null),
                review.getDescription(), review.getStatus().name(), reviewers, publishers, review.getPublishedProjectId(),
                review.getCreatedAt(), review.getUpdatedAt());
    }

    public ProjectReviewStatus fromRepresentation(String status) {
        // A null status passes through as null, which updateStatus treats as no change.
        return status == null ? null : Validations.checkEnum(status, ProjectReviewStatus.class);
    }

    public ReviewerFeedback fromRepresentation(Reviewer reviewer, SubmitReviewFeedbackRepresentation feedback) {
        // submittedAt is the mapping time, and the reviewer id comes from the resolved reviewer
        // rather than from the request.
        return new ReviewerFeedback(reviewer.getUserId(),
                Validations.checkEnum(feedback.getDecision(), ReviewerFeedback.Decision.class),
                feedback.getComment(), Instant.now());
    }

    public PublishProjectRequest fromRepresentation(Project project, PublishProjectRequestRepresentation request) {
        // publishedProjectId and parentFolderId stay null here; publishing fills them in.
        return new PublishProjectRequest(project.getId(), request.getVersion(), request.getReleaseNotes(),
                request.isLatestVersion());
    }

    public ProjectReviewCommentRepresentation toRepresentation(ProjectReviewComment comment,
                                                               CollaboratorService collaborators) {
        // This path resolves no entity name, so the entity name in the representation is null.
        return toRepresentation(comment, collaborators, null);
    }

    public PagedCollection<ProjectReviewCommentRepresentation> toPagedCommentsRepresentation(
            PagedCollection<ProjectReviewComment> comments, CatalogService catalogService) {
        // The entity name is looked up once per comment, and only when the comment has an entity;
        // the paging figures are copied from the input unchanged.
        return new PagedCollection<>(comments.items().stream()
                .map(c -> toRepresentation(c, collaboratorService,
                        c.getEntityId() == null ? null : catalogService.getEntityName(c.getEntityId()).orElse(null)))
                .toList(), comments.totalCount(), comments.page(), comments.pageSize());
    }

    public ProjectTreeRepresentation toProjectTreeRepresentation(CatalogTree tree) {
        return new ProjectTreeRepresentation(tree.getId(), tree.getName(), toCatalogTreeRepresentation(tree));
    }

    public CatalogTreeRepresentation toCatalogTreeRepresentation(CatalogTree tree) {
        // Recurses through mapChildren, so each child subtree is converted the same way down to
        // the leaves; the comment count and modified flag are copied from the node as they are.
        return new CatalogTreeRepresentation(tree.getId(), tree.getName(), tree.getEntityType(), tree.getAssetType(),
                tree.mapChildren(this::toCatalogTreeRepresentation), tree.getCommentCount(), tree.isModified());
    }

    public ReviewerCandidateRepresentation toReviewerCandidateRepresentation(Collaborator candidate) {
        // Carries both the candidate's stored name and the display name from nameOf, which may be
        // a full name.
        return new ReviewerCandidateRepresentation(candidate.getUserId(), candidate.getName(),
                collaboratorService.nameOf(candidate.getUserId()));
    }

    public PublisherCandidateRepresentation toPublisherCandidateRepresentation(Collaborator candidate) {
        return new PublisherCandidateRepresentation(candidate.getUserId(), candidate.getName(),
                collaboratorService.nameOf(candidate.getUserId()));
    }

    public EntityDiffRepresentation.Entity toEntityRepresentation(EntityRepresentation entity, String content) {
        // A null entity maps to null, and the content passed with it is dropped.
        return entity == null ? null : new EntityDiffRepresentation.Entity(entity.getId(), entity.getName(), content);
    }

    public ProjectPublicationDetailsRepresentation toProjectPublicationDetailsRepresentation(ProjectDetails details) {
        return new ProjectPublicationDetailsRepresentation(details.getProjectId(), details.getPackageName(),
                details.getLatestVersion(), details.getVersions());
    }

    private ProjectReviewCommentRepresentation toRepresentation(ProjectReviewComment comment,
                                                                CollaboratorService collaborators, String entityName) {
        // The author name comes through nameOf, so an author who no longer resolves shows as the
        // raw id.
        return new ProjectReviewCommentRepresentation(comment.getId(), comment.getReviewId(), comment.getEntityId(),
                entityName, comment.getParentId(), comment.getAuthorId(), collaborators.nameOf(comment.getAuthorId()),
                comment.getContent(), comment.getStatus(), comment.getCreatedAt(), comment.getUpdatedAt());
    }
}
