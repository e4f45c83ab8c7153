/*
 * Carries a stored comment out to clients. CommentMapper fills every field except title, which
 * stays null until the caller sets it. createdAt and updatedAt are equal until the first edit.
 */
package com.quabevel.comment.api.representation;

import com.quabevel.comment.core.domain.model.CommentStatus;

import java.time.Instant;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/** A comment as the client shows it; title is its author's name. */
@Data
@NoArgsConstructor
public class CommentRepresentation {
    private String id;
    private String type;
    private String entityId;
    private String parentId;
    private String userId;
    private String title;
    private String content;
    private CommentStatus status;
    private Map<String, Object> details;
    private Instant createdAt;
    private Instant updatedAt;
}
