/*
 * Implements CommentRepository as a Jdbi SqlObject over one comments table. Rows map to Comment
 * and CommentDetails through their constructors, comments are bound with @BindBean, and collection
 * parameters are expanded into IN lists. Lists are ordered by creation time with id as
 * tie-breaker, so LIMIT/OFFSET pages stay stable.
 */
package com.quabevel.comment.infrastructure.persistence;

import com.quabevel.comment.core.domain.CommentRepository;
import com.quabevel.comment.core.domain.model.Comment;
import com.quabevel.comment.core.domain.model.CommentDetails;
import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindBean;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.customizer.BindList.EmptyHandling;
import org.jdbi.v3.sqlobject.statement.SqlQuery;
import org.jdbi.v3.sqlobject.statement.SqlUpdate;

/** Replies sit in the same table, pointing at their comment through parent_id. */
@RegisterConstructorMapper(Comment.class)
@RegisterConstructorMapper(CommentDetails.class)
public interface JdbiCommentRepository extends CommentRepository {

    /**
     * Shared by the page query and the count so both apply the same filter. When anyStatus is
     * true, the OR makes the IN list irrelevant. With an empty list, NULL_STRING renders IN
     * (null), which matches no row, so an empty list must come with anyStatus true.
     */
    String TOP_LEVEL = " FROM comments WHERE type = :type AND entity_id = :entityId AND parent_id IS NULL"
                       + " AND (:anyStatus OR status IN (<statuses>))";

    @Override
    @SqlUpdate("INSERT INTO comments (id, type, entity_id, parent_id, user_id, content, status, details, created_at, updated_at)"
               + " VALUES (:id, :type, :entityId, :parentId, :userId, :content, :status, :details, :createdAt, :updatedAt)")
    void insert(@BindBean Comment comment);

    @Override
    @SqlQuery("SELECT * FROM comments WHERE id = :id")
    Optional<Comment> findById(String id);

    /**
     * The id is bound separately and the bean under the prefix c, so only these four columns
     * change.
     */
    @Override
    @SqlUpdate("UPDATE comments SET content = :c.content, status = :c.status, details = :c.details, updated_at = :c.updatedAt"
               + " WHERE id = :id")
    void update(String id, @BindBean("c") Comment comment);

    @Override
    @SqlUpdate("DELETE FROM comments WHERE id = :id")
    void deleteById(String id);

    /**
     * Matches on entity alone, not on type, and skips replies.
     */
    @Override
    @SqlQuery("SELECT id, status, details FROM comments WHERE entity_id = :entityId AND parent_id IS NULL ORDER BY created_at, id")
    List<CommentDetails> findAllCommentDetails(String entityId);

    /**
     * NULL_STRING turns an empty set into IN (null), which is valid SQL and returns no rows.
     */
    @Override
    @SqlQuery("SELECT * FROM comments WHERE id IN (<ids>)")
    List<Comment> findAllByIds(@BindList(value = "ids", onEmpty = EmptyHandling.NULL_STRING) Set<String> ids);

    @Override
    @SqlQuery("SELECT * FROM comments WHERE entity_id IN (<entityIds>)")
    List<Comment> findAllByEntityIds(@BindList(value = "entityIds", onEmpty = EmptyHandling.NULL_STRING) Set<String> entityIds);

    /**
     * Deletes replies as well, since they carry the same entity_id as the comment they answer.
     */
    @Override
    @SqlUpdate("DELETE FROM comments WHERE entity_id IN (<entityIds>)")
    void deleteByEntityIds(@BindList(value = "entityIds", onEmpty = EmptyHandling.NULL_STRING) Set<String> entityIds);

    @Override
    @SqlQuery("SELECT * FROM comments WHERE parent_id = :parentId")
    List<Comment> findAllByParentId(String parentId);

    @Override
    @SqlUpdate("DELETE FROM comments WHERE parent_id = :parentId")
    void deleteByParentId(String parentId);

    /**
     * The offset counts rows, not pages; CommentService passes the page number times the limit.
     */
    @Override
    @SqlQuery("SELECT *" + TOP_LEVEL + " ORDER BY created_at, id LIMIT :limit OFFSET :offset")
    List<Comment> findTopLevel(String type, String entityId, boolean anyStatus,
                               @BindList(value = "statuses", onEmpty = EmptyHandling.NULL_STRING) Collection<CommentStatus> statuses,
                               int limit, long offset);

    @Override
    @SqlQuery("SELECT COUNT(*)" + TOP_LEVEL)
    long countTopLevel(String type, String entityId, boolean anyStatus,
                       @BindList(value = "statuses", onEmpty = EmptyHandling.NULL_STRING) Collection<CommentStatus> statuses);

    @Override
    @SqlQuery("SELECT * FROM comments WHERE parent_id = :parentId ORDER BY created_at, id LIMIT :limit OFFSET :offset")
    List<Comment> findReplies(String parentId, int limit, long offset);

    @Override
    @SqlQuery("SELECT COUNT(*) FROM comments WHERE parent_id = :parentId")
    long countReplies(String parentId);
}
