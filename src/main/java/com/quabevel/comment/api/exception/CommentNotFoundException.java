/*
 * Signals that no stored comment has the requested id; the message names that id.
 */
package com.quabevel.comment.api.exception;

public class CommentNotFoundException extends RuntimeException {

    public CommentNotFoundException(final String commentId) {
        super("Comment %s not found".formatted(commentId));
    }
}
