/*
 * Converts between client-facing representations and the application's own types. Incoming create
 * and edit bodies become CommentRequest, and stored comments and anchors become outgoing
 * representations. It holds no state, so one instance serves any number of calls.
 */
package com.quabevel.comment.core.application;

import com.quabevel.comment.api.representation.CommentDetailsRepresentation;
import com.quabevel.comment.api.representation.CommentRepresentation;
import com.quabevel.comment.api.representation.CreateUpdateCommentRepresentation;
import com.quabevel.comment.core.domain.model.Comment;
import com.quabevel.comment.core.domain.model.CommentDetails;

class CommentMapper {

    /**
     * Copies the fields one to one without validation, so nulls pass straight into the request.
     */
    CommentRequest toRequest(final CreateUpdateCommentRepresentation representation) {
        return new CommentRequest(representation.getType(), representation.getEntityId(), representation.getParentId(),
                representation.getContent(), representation.getStatus(), representation.getDetails());
    }

    /** The title is left for the caller, which knows the author. */
    CommentRepresentation toRepresentation(final Comment comment) {
        final var representation = new CommentRepresentation();
        representation.setId(comment.getId());
        representation.setType(comment.getType());
        representation.setEntityId(comment.getEntityId());
        representation.setParentId(comment.getParentId());
        representation.setUserId(comment.getUserId());
        representation.setContent(comment.getContent());
        representation.setStatus(comment.getStatus());
        representation.setDetails(comment.getDetails());
        representation.setCreatedAt(comment.getCreatedAt());
        representation.setUpdatedAt(comment.getUpdatedAt());
        return representation;
    }

    /**
     * Copies the record's three components unchanged, in the same order.
     */
    CommentDetailsRepresentation toRepresentation(final CommentDetails details) {
        return new CommentDetailsRepresentation(details.id(), details.status(), details.details());
    }
}
