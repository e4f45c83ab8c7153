/*
 * Operations on comments attached to entities. They cover posting and editing, status changes, and
 * paged reading of top-level comments and their replies. They also cover anchoring details and
 * deletion, either by comment or by whole entities.
 */
package com.quabevel.comment.api;

import com.quabevel.comment.api.representation.CommentDetailsRepresentation;
import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.comment.api.representation.CommentRepresentation;
import com.quabevel.comment.api.representation.CreateUpdateCommentRepresentation;
import com.quabevel.comment.api.representation.PagedCollection;
import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Comments and their replies on an entity of some type, such as a catalog asset. */
public interface CommentApplicationService {

    CommentRepresentation postComment(CreateUpdateCommentRepresentation representation);

    CommentRepresentation updateComment(String commentId, CreateUpdateCommentRepresentation representation);

    void updateCommentStatus(String commentId, CommentStatus status);

    CommentRepresentation getComment(String commentId);

    /** Top-level comments of the entity; a null or empty statuses list matches every status. */
    PagedCollection<CommentRepresentation> getComments(String type, String entityId, List<CommentStatus> statuses, int page, int count);

    /**
     * page and count page through the replies of one comment, in the same way getComments pages
     * through top-level comments.
     */
    PagedCollection<CommentRepresentation> getReplies(String commentId, int page, int count);

    /** Where the entity's comments are anchored. */
    Collection<CommentDetailsRepresentation> getCommentDetails(String entityId);

    void deleteComment(String commentId);

    /** Re-anchors comments after their entity's content changed. */
    void updateCommentDetails(List<CommentDetailsUpdateRepresentation> commentDetails, String userId);

    /**
     * Removes the comments of all the given entities in one call, on behalf of userId.
     */
    void deleteComments(Set<String> entityIds, String userId);
}
