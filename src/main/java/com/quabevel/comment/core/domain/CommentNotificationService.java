/*
 * Declares how users learn of new comments, replies and fresh mentions. Each method receives the
 * comment as shown to clients, its type, the acting user and the ids to tell.
 */
package com.quabevel.comment.core.domain;

import com.quabevel.comment.api.representation.CommentRepresentation;

import java.util.Set;

/** Tells users about comments that concern them; the author of the change is never told. */
public interface CommentNotificationService {

    /**
     * Recipients are the given mentioned users.
     */
    void notifyAboutCommentCreation(CommentRepresentation comment, String commentType, String userId, Set<String> mentionedUserIds);

    /** Also tells the author of the comment replied to. */
    void notifyAboutCommentReply(CommentRepresentation comment, String commentType, String userId, Set<String> mentionedUserIds);

    /**
     * Recipients are exactly the ids passed in; nothing here compares them with earlier mentions.
     */
    void notifyMentionedUsersAfterUpdate(CommentRepresentation comment, String commentType, String userId, Set<String> newMentionedUserIds);
}
