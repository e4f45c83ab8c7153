/*
 * Lists the two states of a comment; new comments default to OPEN.
 */
package com.quabevel.comment.core.domain.model;

/** Whether a comment still asks for something. */
public enum CommentStatus {
    OPEN,
    RESOLVED
}
