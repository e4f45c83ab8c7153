/*
 * Carries client input for both create and edit, and CommentMapper copies it field by field into a
 * CommentRequest. A null status becomes OPEN on create and leaves the stored status on edit.
 */
package com.quabevel.comment.api.representation;

import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A new comment, or a reply when parentId is set, or the new text of an existing one. */
@Data
@NoArgsConstructor
public class CreateUpdateCommentRepresentation {
    private String type;
    private String entityId;
    private String parentId;
    private String content;
    private CommentStatus status;
    private Map<String, Object> details;
}
