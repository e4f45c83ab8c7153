/*
 * Carries one comment's new status and anchor map. CommentService applies a batch of these,
 * writing the details as given, null included, and keeping the stored status when none is given.
 */
package com.quabevel.comment.api.representation;

import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Map;

import lombok.Value;

/** The new status and anchor details of a comment, as an edit of the commented content moves it. */
@Value
public class CommentDetailsUpdateRepresentation {
    String id;
    CommentStatus status;
    Map<String, Object> details;
}
