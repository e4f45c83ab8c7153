/*
 * Jdbi SQL-object interface for review comments. The annotated methods are generated from their
 * SQL, with rows mapped to ProjectReviewComment through its constructor. The default methods add
 * status filtering and paging in Java on top of the full lists the queries return. Replies are
 * rows whose parent_id names another comment, and top-level comments have a null parent_id.
 */
package com.quabevel.team.project.review.infrastructure.persistence;

import com.quabevel.team.project.review.api.PagedCollection;
import com.quabevel.team.project.review.core.model.CommentService;
import com.quabevel.team.project.review.core.model.ProjectReviewComment;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** Review comments in project_review_comment; pages are zero-based and cut in memory. */
@RegisterConstructorMapper(ProjectReviewComment.class)
public interface JdbiProjectReviewCommentService extends CommentService {

    @Override
    @SqlUpdate("INSERT INTO project_review_comment (id, review_id, entity_id, parent_id, author_id, content, status, "
            + "created_at, updated_at) VALUES (:id, :reviewId, :entityId, :parentId, :authorId, :content, :status, "
            + ":createdAt, :updatedAt)")
    void save(@BindBean ProjectReviewComment comment);

    /**
     * Only content, status and updated_at can change; the review, entity, parent, author and
     * creation time stay as first saved.
     */
    @Override
    @SqlUpdate("UPDATE project_review_comment SET content = :content, status = :status, updated_at = :updatedAt "
            + "WHERE id = :id")
    void update(@BindBean ProjectReviewComment comment);

    @Override
    @SqlUpdate("DELETE FROM project_review_comment WHERE id = :id OR parent_id = :id")
    void delete(@Bind("id") String commentId);

    @Override
    @SqlQuery("SELECT * FROM project_review_comment WHERE id = :id")
    Optional<ProjectReviewComment> getCommentById(@Bind("id") String commentId);

    @Override
    @SqlQuery("SELECT * FROM project_review_comment WHERE review_id = :reviewId AND parent_id IS NULL ORDER BY created_at")
    List<ProjectReviewComment> getTopLevelCommentsByReviewId(@Bind("reviewId") String reviewId);

    @Override
    @SqlQuery("SELECT * FROM project_review_comment WHERE review_id = :reviewId AND entity_id = :entityId "
            + "AND parent_id IS NULL ORDER BY created_at")
    List<ProjectReviewComment> getTopLevelCommentsByReviewIdAndEntityId(@Bind("reviewId") String reviewId,
                                                                        @Bind("entityId") String entityId);

    /**
     * Not part of CommentService; getReplies uses it to load a comment's replies in creation
     * order.
     */
    @SqlQuery("SELECT * FROM project_review_comment WHERE parent_id = :parentId ORDER BY created_at")
    List<ProjectReviewComment> repliesOf(@Bind("parentId") String parentId);

    @Override
    default PagedCollection<ProjectReviewComment> getTopLevelCommentsByReviewId(String reviewId,
                                                                               Collection<String> statuses,
                                                                               int page, int count) {
        // Every top-level comment is loaded, then filtered in memory; a null or empty status
        // collection keeps all of them. The page total counts only the comments that pass the
        // filter.
        return page(getTopLevelCommentsByReviewId(reviewId).stream()
                .filter(c -> statuses == null || statuses.isEmpty() || statuses.contains(c.getStatus()))
                .toList(), page, count);
    }

    @Override
    default PagedCollection<ProjectReviewComment> getReplies(String commentId, int page, int count) {
        return page(repliesOf(commentId), page, count);
    }

    /**
     * Pages are zero-based. For example, page 2 with count 10 skips 20 rows and returns at most
     * 10, while the total is the full list size. The long cast keeps page * count from overflowing
     * int, and a count of 0 yields an empty page.
     */
    default PagedCollection<ProjectReviewComment> page(List<ProjectReviewComment> all, int page, int count) {
        return new PagedCollection<>(all.stream().skip((long) page * count).limit(count).toList(), all.size(), page,
                count);
    }
}
