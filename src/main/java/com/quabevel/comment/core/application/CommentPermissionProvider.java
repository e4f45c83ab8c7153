package com.quabevel.comment.core.application;

/** Decides who may see the comments on the entities of one comment type. */
public interface CommentPermissionProvider {

    /** The comment type this provider answers for. */
    String type();

    /** Throws CommentPermissionDeniedException when the user may not see the entity. */
    void checkReadAllowed(String userId, String entityId);
}
