/*
 * Implements the comment operations offered to callers. Each public method resolves the current
 * user and asks CommentPermissionChecker, either directly or through a per-type provider, whether
 * the action is allowed on the target entity. It then hands persistence to CommentService or
 * CommentRepository. After a write it records events through CommentTrackingService, and for
 * creates and updates it notifies mentioned users via CommentNotificationService, using mentions
 * parsed by CommentMentioningService. CommentMapper turns Comment objects into
 * CommentRepresentation, and the title is filled with the author's first and last name from
 * UserClientService; every public method is @Transactional, and each write comes after the check
 * that guards it.
 */
package com.quabevel.comment.core.application;

import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.USER;

import com.quabevel.comment.api.CommentApplicationService;
import com.quabevel.comment.api.exception.CommentNotFoundException;
import com.quabevel.comment.api.exception.CommentPermissionDeniedException;
import com.quabevel.comment.api.representation.CommentDetailsRepresentation;
import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.comment.api.representation.CommentRepresentation;
import com.quabevel.comment.api.representation.CreateUpdateCommentRepresentation;
import com.quabevel.comment.api.representation.PagedCollection;
import com.quabevel.comment.core.domain.CommentNotificationService;
import com.quabevel.comment.core.domain.CommentRepository;
import com.quabevel.comment.core.domain.model.Comment;
import com.quabevel.comment.core.domain.model.CommentStatus;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentApplicationServiceImpl implements CommentApplicationService {

    private static final Logger log = LoggerFactory.getLogger(CommentApplicationServiceImpl.class);
    /**
     * Joins the first name and the last name with one space, so first name "A" and last name "B"
     * give the title "A B".
     */
    private static final String TITLE_PATTERN = "%s %s";

    /**
     * Every collaborator is injected once through the constructor and never reassigned, and the
     * class keeps no per-request state beyond these references.
     */
    private final CommentPermissionChecker permissionChecker;
    private final UserClientService userService;
    private final CommentRepository commentRepository;
    private final CommentTrackingService commentTrackingService;
    private final CommentService commentService;
    private final CommentMapper commentMapper;
    private final CommentNotificationService notificationService;
    private final CommentMentioningService mentioningService;

    @Inject
    public CommentApplicationServiceImpl(final CommentPermissionChecker permissionChecker,
                                         final UserClientService userService,
                                         final CommentRepository commentRepository,
                                         final CommentTrackingService commentTrackingService,
                                         final CommentService commentService,
                                         final CommentMapper commentMapper,
                                         final CommentNotificationService notificationService,
                                         final CommentMentioningService mentioningService) {
        this.permissionChecker = permissionChecker;
        this.userService = userService;
        this.commentRepository = commentRepository;
        this.commentTrackingService = commentTrackingService;
        this.commentService = commentService;
        this.commentMapper = commentMapper;
        this.notificationService = notificationService;
        this.mentioningService = mentioningService;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public CommentRepresentation postComment(final CreateUpdateCommentRepresentation representation) {
        // Creation comes first because tracking and notification both need the generated id and
        // the stored author id taken from the result, not from the request.
        final var result = createComment(representation);
        trackCommentCreate(representation, result.getUserId(), result.getId());
        notifyAboutCommentCreation(representation, result, result.getUserId());
        return result;
    }

    /**
     * Package-private, and it neither tracks nor notifies; postComment adds those steps. Creation
     * permission is checked against the request's type, entity and details before commentService
     * saves anything. The title is then built from the already loaded current user, without a
     * second user lookup.
     */
    CommentRepresentation createComment(final CreateUpdateCommentRepresentation representation) {
        final var currentUser = userService.existingCurrentUser();

        permissionChecker.checkCreationAllowed(
                representation.getType(),
                representation.getEntityId(),
                currentUser.getUniqueId(),
                representation.getDetails()
        );
        final var comment = commentService.createComment(commentMapper.toRequest(representation), currentUser.getUniqueId());
        return toRepresentation(comment, currentUser);
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public CommentRepresentation updateComment(final String commentId, final CreateUpdateCommentRepresentation representation) {
        final var currentUser = userService.existingCurrentUser();

        // The single update is checked as a one-element details list built from the path id and
        // the request's status and details, the same shape that updateCommentDetails passes for
        // batches.
        permissionChecker.checkUpdateAllowed(
                representation.getType(),
                representation.getEntityId(),
                currentUser.getUniqueId(),
                List.of(new CommentDetailsUpdateRepresentation(commentId, representation.getStatus(), representation.getDetails()))
        );

        // Loaded before commentService.updateComment runs, so the mention comparison below sees
        // the content as it was before the edit.
        final var oldComment = commentService.getComment(commentId);
        final var updatedComment = commentService.updateComment(commentMapper.toRequest(representation), commentId, currentUser);
        final var comment = toRepresentation(updatedComment, currentUser);
        // Only users who are mentioned now but were not mentioned before count. For example, old
        // mentions {u1, u2} and new mentions {u2, u3} give {u3}, and only that set is tracked and
        // notified.
        final Set<String> newMentions = getNewMentionedUsers(oldComment.getContent(), comment.getContent());

        trackCommentUpdate(representation.getType(), representation.getEntityId(), representation.getParentId(), commentId, comment.getUserId(), newMentions);
        notifyUsersAfterUpdate(representation.getType(), comment, comment.getUserId(), newMentions);
        return comment;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public void updateCommentStatus(final String commentId, final CommentStatus status) {
        final var currentUser = userService.existingCurrentUser();
        // Unlike updateComment, the type, entity and details come from the stored comment and not
        // from the caller, so only the status can change here.
        final var comment = commentRepository.findById(commentId).orElseThrow(() -> new CommentNotFoundException(commentId));

        permissionChecker.checkUpdateAllowed(
                comment.getType(),
                comment.getEntityId(),
                currentUser.getUniqueId(),
                List.of(new CommentDetailsUpdateRepresentation(commentId, status, comment.getDetails()))
        );

        // Captured before setStatus, because the tracking step needs both ends of the transition.
        final var oldStatus = comment.getStatus();
        comment.setStatus(status);
        commentRepository.update(commentId, comment);
        trackCommentStatusChanged(commentId, currentUser.getUniqueId(), status, oldStatus);
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public CommentRepresentation getComment(final String commentId) {
        // The comment is loaded before the read check, because the check needs its type and entity
        // id.
        final var comment = commentService.getComment(commentId);
        final var currentUser = userService.existingCurrentUser().getUniqueId();

        permissionChecker
                .getProvider(comment.getType())
                .checkReadAllowed(currentUser, comment.getEntityId());

        // Uses the single-comment overload, which looks up the author by the stored user id
        // instead of assuming the caller wrote it; an unknown author raises
        // IllegalArgumentException.
        return toRepresentation(comment);
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public PagedCollection<CommentRepresentation> getComments(final String type, final String entityId, final List<CommentStatus> statuses, final int page, final int count) {
        permissionChecker
                .getProvider(type)
                .checkReadAllowed(
                        userService.existingCurrentUser().getUniqueId(),
                        entityId
                );
        // The read check runs before commentService is queried, and the page of comments is then
        // mapped with one bulk author lookup.
        return toRepresentation(commentService.getComments(type, entityId, statuses, page, count));
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public PagedCollection<CommentRepresentation> getReplies(final String commentId, final int page, final int count) {
        // Replies are fetched first because the permission target is only known from a loaded
        // reply. An empty page skips the check and maps to an empty collection.
        final var replies = commentService.getReplies(commentId, page, count);

        // All replies share the parent's type and entity, so checking the first one is enough
        replies.items().stream().findFirst().ifPresent(reply -> {
            final var currentUser = userService.existingCurrentUser().getUniqueId();
            final var permissionProvider = permissionChecker.getProvider(reply.getType());
            permissionProvider.checkReadAllowed(currentUser, reply.getEntityId());
        });

        return toRepresentation(replies);
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public Collection<CommentDetailsRepresentation> getCommentDetails(final String entityId) {
        final var currentUser = userService.existingCurrentUser().getUniqueId();
        // One read check runs per distinct comment type stored for the entity, so comments of
        // types T1, T1 and T2 lead to two checks. An entity with no stored comments gets no check
        // at all.
        commentRepository.findAllByEntityIds(Set.of(entityId))
                .stream()
                .map(Comment::getType)
                .distinct()
                .forEach(type -> permissionChecker.getProvider(type).checkReadAllowed(currentUser, entityId));
        return commentRepository
                .findAllCommentDetails(entityId)
                .stream()
                .map(commentMapper::toRepresentation)
                .toList();
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    public void deleteComment(final String commentId) {
        final var comment = commentRepository.findById(commentId).orElseThrow(() -> new CommentNotFoundException(commentId));
        final var currentUserId = userService.existingCurrentUser().getUniqueId();
        // A non-null parent id marks a reply. This flag chooses the tracking event name and
        // decides whether replies are removed afterwards.
        final var isReply = Objects.nonNull(comment.getParentId());

        // Only the author may delete. Anyone else gets CommentPermissionDeniedException before the
        // type-specific delete check is even consulted.
        if (!comment.getUserId().equals(currentUserId)) {
            throw new CommentPermissionDeniedException("You don't have permission to delete/edit comment/reply");
        } else {
            permissionChecker.checkDeleteAllowed(comment.getType(), comment.getEntityId(), currentUserId);
            // The event name follows isReply: REPLY_REMOVED for a reply and COMMENT_REMOVED for a
            // top-level comment, and it is recorded before the row is deleted.
            commentTrackingService.trackCommentAction(isReply ? "REPLY_REMOVED" : "COMMENT_REMOVED", comment.getId(), currentUserId);
            commentRepository.deleteById(commentId);
            // Only a top-level comment takes its replies with it; deleting a reply removes no
            // other comment.
            if (!isReply) {
                removeReplies(commentId, currentUserId);
            }
        }
    }

    @Override
    @Transactional
    public void updateCommentDetails(List<CommentDetailsUpdateRepresentation> commentDetails, String userId) {
        final var commentIds = commentDetails.stream().map(CommentDetailsUpdateRepresentation::getId).collect(Collectors.toSet());
        // Empty input returns before any repository call, so no lookup, check or batch update is
        // made.
        if (commentIds.isEmpty()) {
            return;
        }
        final var commentsByIds = commentRepository.findAllByIds(commentIds);
        // Comments are grouped by entity so that each entity gets one update check covering only
        // its own details. For example, details for c1 and c2 on entity E1 and c3 on E2 produce
        // two checks, holding two entries and one entry. The type of the first comment in each
        // group stands for the whole group.
        final var entityIdToComment = commentsByIds
                .stream()
                .collect(Collectors.groupingBy(Comment::getEntityId));

        entityIdToComment.forEach((entityId, comments) -> {
            final var groupedCommentIds = comments
                    .stream()
                    .map(Comment::getId)
                    .toList();
            final var detailsToUpdate = commentDetails
                    .stream()
                    .filter(detail -> groupedCommentIds.contains(detail.getId()))
                    .toList();
            permissionChecker.checkUpdateAllowed(comments.get(0).getType(), entityId, userId, detailsToUpdate);
        });

        // The batch update starts only after every group has been checked, and it receives the
        // full original list.
        commentService.batchUpdateCommentDetails(commentDetails);
    }

    @Override
    @Transactional
    public void deleteComments(Set<String> entityIds, String userId) {
        // Deletes every comment on the given entities on behalf of userId, not the current user.
        final var commentsToDelete = commentRepository.findAllByEntityIds(entityIds);
        // Collapses the comments to one delete check per entity. When several comments share an
        // entity, the merge function keeps the later type, so types T1 then T2 on entity E check E
        // once, with T2.
        commentsToDelete
                .stream()
                .collect(Collectors.toMap(Comment::getEntityId, Comment::getType, (oldValue, newValue) -> newValue))
                .forEach((entityId, type) -> permissionChecker.checkDeleteAllowed(type, entityId, userId));
        // All checks finish before any tracking or deletion. Each comment, reply or not, gets its
        // own removal event before the bulk delete by entity ids.
        commentsToDelete.forEach(comment -> commentTrackingService.trackCommentAction(Objects.nonNull(comment.getParentId()) ? "REPLY_REMOVED" : "COMMENT_REMOVED", comment.getId(), userId));
        commentRepository.deleteByEntityIds(entityIds);
    }

    /**
     * Tracks REPLY_REMOVED for each reply and then deletes them all by parent id in one call. With
     * no replies, neither the tracking nor the delete call is made.
     */
    private void removeReplies(final String commentId, final String userId) {
        final var replies = commentRepository.findAllByParentId(commentId);
        if (!replies.isEmpty()) {
            replies.forEach(reply -> commentTrackingService.trackCommentAction("REPLY_REMOVED", reply.getId(), userId));
            commentRepository.deleteByParentId(commentId);
        }
    }

    /**
     * Fills the title from the given user's personal data without a lookup; used where the current
     * user is the author.
     */
    private CommentRepresentation toRepresentation(final Comment comment, final UserRepresentation userId) {
        final var result = commentMapper.toRepresentation(comment);
        result.setTitle(getTitle(userId));
        return result;
    }
    private static String getTitle(UserRepresentation userRepresentation) {
        // String.format renders a null first or last name as the text "null" inside the title.
        return String.format(TITLE_PATTERN, userRepresentation.getPersonalData().getFirstName(),
                userRepresentation.getPersonalData().getLastName());
    }

    private CommentRepresentation toRepresentation(Comment comment) {
        final CommentRepresentation representation = commentMapper.toRepresentation(comment);
        final UserRepresentation user = userService.getUser(representation.getUserId(), true)
                .orElseThrow(() -> new IllegalArgumentException(String.format("No user with %s id", representation.getUserId())));
        representation.setTitle(getTitle(user));
        return representation;
    }

    private PagedCollection<CommentRepresentation> toRepresentation(PagedCollection<Comment> models) {
        // An empty page returns zero total count, page and page size instead of echoing the
        // incoming values.
        if (models.items().isEmpty()) {
            return new PagedCollection<>(List.of(), 0, 0, 0);
        }
        final Set<String> userIds = models.items().stream().map(Comment::getUserId)
                .collect(Collectors.toSet());
        // All authors on the page are fetched in one call, with their ids deduplicated by the set.
        // Collectors.toMap throws IllegalStateException if two returned users share a unique id.
        final Map<String, UserRepresentation> usersMap = userService.allUsersByIds(userIds, true)
                .stream()
                .collect(Collectors.toMap(UserRepresentation::getUniqueId, Function.identity()));
        final List<CommentRepresentation> representations = models.items().stream()
                .map(model -> {
                    final CommentRepresentation representation = commentMapper.toRepresentation(model);
                    final UserRepresentation user = usersMap.get(model.getUserId());
                    // An author the user service does not return leaves the title unset instead of
                    // failing, unlike the single-comment overload.
                    if (!Objects.isNull(user)) {
                        representation.setTitle(getTitle(user));
                    }
                    return representation;
                })
                .toList();
        // Total count, page and page size are copied unchanged from the domain collection.
        return new PagedCollection<>(representations, models.totalCount(), models.page(), models.pageSize());
    }

    private void notifyAboutCommentCreation(final CreateUpdateCommentRepresentation representation, final CommentRepresentation comment, final String userId) {
        // Mentions are parsed from the request content. A non-null parent id chooses the reply
        // notification over the creation notification.
        final var mentionedUserIds = mentioningService.findAllUsersToMention(representation.getContent());

        if (Objects.nonNull(representation.getParentId())) {
            notificationService.notifyAboutCommentReply(comment, representation.getType(), userId, mentionedUserIds);
        } else {
            notificationService.notifyAboutCommentCreation(comment, representation.getType(), userId, mentionedUserIds);
        }
    }

    private void notifyUsersAfterUpdate(final String commentType, final CommentRepresentation comment, final String userId, final Set<String> newMentionedUsers) {
        // Nothing is sent when the update added no new mentions.
        if (!newMentionedUsers.isEmpty()) {
            notificationService.notifyMentionedUsersAfterUpdate(comment, commentType, userId, newMentionedUsers);
        }
    }

    private Set<String> getNewMentionedUsers(final String oldContent, final String newContent) {
        final var oldMentionedUsers = mentioningService.findAllUsersToMention(oldContent);
        final var newMentionedUsers = mentioningService.findAllUsersToMention(newContent);
        // removeAll modifies the set returned for the new content, so findAllUsersToMention must
        // return a modifiable set.
        newMentionedUsers.removeAll(oldMentionedUsers);
        return newMentionedUsers;
    }

    /**
     * Records a reply event that carries the parent id, or a comment event without it. It then
     * always records the mentioned users parsed from the request content, even when that set is
     * empty.
     */
    void trackCommentCreate(final CreateUpdateCommentRepresentation representation, final String userId, final String commentId) {
        if (Objects.nonNull(representation.getParentId())) {
            commentTrackingService.trackReplyCreate("REPLY_CREATED", representation.getType(), userId, representation.getEntityId(),
                    representation.getParentId(), commentId);
        } else {
            commentTrackingService.trackCommentCreate("COMMENT_CREATED", representation.getType(), userId,
                    representation.getEntityId(), commentId);
        }
        final var mentionedUsers = mentioningService.findAllUsersToMention(representation.getContent());
        commentTrackingService.trackMentionedUsers(representation.getType(), commentId, representation.getParentId(), representation.getEntityId(), userId, mentionedUsers);
    }

    /**
     * updateComment passes only the newly added mentions here, so users who were already mentioned
     * before the edit are not tracked again.
     */
    void trackCommentUpdate(final String commentType, final String entityId, final String parentId, final String commentId, final String userId, final Set<String> mentionedUsers) {
        if (Objects.nonNull(parentId)) {
            commentTrackingService.trackReplyAction("REPLY_UPDATED", parentId, commentId, userId);
        } else {
            commentTrackingService.trackCommentAction("COMMENT_UPDATED", commentId, userId);
        }
        commentTrackingService.trackMentionedUsers(commentType, commentId, parentId, entityId, userId, mentionedUsers);
    }

    private void trackCommentStatusChanged(final String commentId, final String userId, final CommentStatus newStatus, final CommentStatus oldStatus) {
        // Only OPEN to RESOLVED and RESOLVED to OPEN are tracked. Setting the same status again,
        // or any other transition, records nothing.
        if (newStatus == CommentStatus.RESOLVED && oldStatus == CommentStatus.OPEN) {
            commentTrackingService.trackCommentAction("COMMENT_RESOLVED", commentId, userId);
        }
        if (newStatus == CommentStatus.OPEN && oldStatus == CommentStatus.RESOLVED) {
            commentTrackingService.trackCommentAction("COMMENT_UNRESOLVED", commentId, userId);
        }
    }
}
