/*
 * Carries one top-level comment's id, status and anchor map back to the client, built from
 * CommentDetails by CommentMapper.
 */
package com.quabevel.comment.api.representation;

import com.quabevel.comment.core.domain.model.CommentStatus;

import java.util.Map;

import lombok.Value;

/** Where a comment is anchored in its entity's content, and its status. */
@Value
public class CommentDetailsRepresentation {
    String id;
    CommentStatus status;
    Map<String, Object> details;
}
