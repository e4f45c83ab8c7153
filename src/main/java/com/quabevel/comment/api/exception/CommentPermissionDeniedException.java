/*
 * Signals that a user may not act on a comment, or that its type is unsupported.
 */
package com.quabevel.comment.api.exception;

public class CommentPermissionDeniedException extends RuntimeException {

    public CommentPermissionDeniedException(final String message) {
        super(message);
    }
}
