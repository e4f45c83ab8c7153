/*
 * Delivers comment notifications as "commentNotification" commands on the CommandChannel, one
 * message per recipient. Creation and later edits send reason MENTIONED to the given ids. Replies
 * send REPLIED to the mentioned users plus the author of the parent comment, who is looked up
 * through CommentRepository. Every path ends in send, which drops the acting user from the
 * recipients.
 */
package com.quabevel.comment.infrastructure.notification;

import com.quabevel.api.CommandChannel;
import com.quabevel.api.model.CommandMessage;
import com.quabevel.comment.api.representation.CommentRepresentation;
import com.quabevel.comment.core.domain.CommentNotificationService;
import com.quabevel.comment.core.domain.CommentRepository;
import com.quabevel.comment.core.domain.model.Comment;
import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Sends each concerned user's clients a command on the command channel. */
public class CommandChannelCommentNotificationService implements CommentNotificationService {

    /**
     * Method name of the command that clients receive.
     */
    static final String METHOD = "commentNotification";

    private final CommandChannel commandChannel;
    private final CommentRepository commentRepository;

    @Inject
    public CommandChannelCommentNotificationService(final CommandChannel commandChannel, final CommentRepository commentRepository) {
        this.commandChannel = commandChannel;
        this.commentRepository = commentRepository;
    }

    @Override
    public void notifyAboutCommentCreation(final CommentRepresentation comment, final String commentType, final String userId,
                                           final Set<String> mentionedUserIds) {
        send("MENTIONED", comment, commentType, userId, mentionedUserIds);
    }

    @Override
    public void notifyAboutCommentReply(final CommentRepresentation comment, final String commentType, final String userId,
                                        final Set<String> mentionedUserIds) {
        // A copy, so adding the parent's author leaves the caller's set unchanged. Because it is a
        // set, an author who is also mentioned gets only one message.
        final Set<String> recipients = new HashSet<>(mentionedUserIds);
        // If the parent row no longer exists, only the mentioned users are told.
        commentRepository.findById(comment.getParentId()).map(Comment::getUserId).ifPresent(recipients::add);
        send("REPLIED", comment, commentType, userId, recipients);
    }

    @Override
    public void notifyMentionedUsersAfterUpdate(final CommentRepresentation comment, final String commentType, final String userId,
                                                final Set<String> newMentionedUserIds) {
        send("MENTIONED", comment, commentType, userId, newMentionedUserIds);
    }

    private void send(final String reason, final CommentRepresentation comment, final String commentType, final String userId,
                      final Set<String> recipients) {
        // The message is built once and reused for every recipient. Map.of throws on a null
        // reason, type or comment.
        final var message = new CommandMessage(METHOD, Map.of("reason", reason, "type", commentType, "comment", comment));
        // The acting user is filtered out here, so replying to your own comment tells only the
        // users you mention.
        recipients.stream()
                .filter(recipient -> !recipient.equals(userId))
                .forEach(recipient -> commandChannel.sendMessageForUserId(message, recipient));
    }
}
