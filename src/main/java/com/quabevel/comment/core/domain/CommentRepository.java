/*
 * Stores comments and replies and answers the queries the service needs: by id, by entity, by
 * parent, and paged lists of top-level comments or replies with matching counts. Replies are rows
 * with a parent id, so reads and deletes across an entity reach them too.
 */
package com.quabevel.comment.core.domain;

import com.quabevel.comment.core.domain.model.Comment;
import com.quabevel.comment.core.domain.model.CommentDetails;
import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public interface CommentRepository {

    void insert(Comment comment);

    /**
     * Empty when no comment has the id.
     */
    Optional<Comment> findById(String id);

    /** Stores the comment's content, status, details and update time. */
    void update(String id, Comment comment);

    /**
     * Removes only that row and leaves its replies; deleteByParentId removes those.
     */
    void deleteById(String id);

    /** The anchors of the entity's top-level comments. */
    List<CommentDetails> findAllCommentDetails(String entityId);

    /**
     * Ids with no stored comment are simply absent from the result.
     */
    List<Comment> findAllByIds(Set<String> ids);

    List<Comment> findAllByEntityIds(Set<String> entityIds);

    /**
     * An empty set deletes nothing.
     */
    void deleteByEntityIds(Set<String> entityIds);

    List<Comment> findAllByParentId(String parentId);

    /**
     * Removes the rows whose parent is this id.
     */
    void deleteByParentId(String parentId);

    /** Top-level comments of the entity, oldest first; anyStatus ignores statuses. */
    List<Comment> findTopLevel(String type, String entityId, boolean anyStatus, Collection<CommentStatus> statuses,
                               int limit, long offset);

    /**
     * Uses the same filter as findTopLevel, so the count is the total behind its pages.
     */
    long countTopLevel(String type, String entityId, boolean anyStatus, Collection<CommentStatus> statuses);

    /** Replies to the comment, oldest first. */
    List<Comment> findReplies(String parentId, int limit, long offset);

    /**
     * Counts the direct replies of one comment.
     */
    long countReplies(String parentId);
}
