/*
 * Storage contract for review comments, which have two levels: top-level comments tied to an
 * entity, and replies that point at a parent. ProjectReview reads a comment through getCommentById
 * before it posts a reply, edits or deletes, and then calls save, update or delete.
 */
package com.quabevel.team.project.review.core.model;

import com.quabevel.team.project.review.api.PagedCollection;

import java.util.Collection;
import java.util.Optional;

/** The comments of reviews; top-level comments have no parent. */
public interface CommentService {
    void save(ProjectReviewComment comment);

    void update(ProjectReviewComment comment);

    /** Deletes the comment with its replies. */
    void delete(String commentId);

    Optional<ProjectReviewComment> getCommentById(String commentId);

    Collection<ProjectReviewComment> getTopLevelCommentsByReviewId(String reviewId);

    /** No statuses means every status. */
    PagedCollection<ProjectReviewComment> getTopLevelCommentsByReviewId(String reviewId, Collection<String> statuses,
                                                                        int page, int count);

    PagedCollection<ProjectReviewComment> getReplies(String commentId, int page, int count);

    Collection<ProjectReviewComment> getTopLevelCommentsByReviewIdAndEntityId(String reviewId, String entityId);
}
