/*
 * Creates, reads, edits and pages comments and replies through CommentRepository, taking ids from
 * IdGenerator and times from now(). Replies are ordinary comments with a parentId. Paging turns a
 * zero-based page and a size into a limit and offset, paired with a total count. Edits load the
 * stored comment, change it in memory and write back its content, status, details and update time.
 */
package com.quabevel.comment.core.application;

import com.quabevel.comment.api.exception.CommentNotFoundException;
import com.quabevel.comment.api.exception.CommentPermissionDeniedException;
import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.comment.api.representation.PagedCollection;
import com.quabevel.comment.core.domain.CommentRepository;
import com.quabevel.comment.core.domain.model.Comment;
import com.quabevel.comment.core.domain.model.CommentStatus;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.google.inject.Inject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/** Stores comments; the callers have checked the user's access to the commented entity. */
class CommentService {

    private final CommentRepository commentRepository;
    private final IdGenerator idGenerator;

    @Inject
    CommentService(final CommentRepository commentRepository, final IdGenerator idGenerator) {
        this.commentRepository = commentRepository;
        this.idGenerator = idGenerator;
    }

    /** A new comment is OPEN unless the request says otherwise; a reply needs an existing parent. */
    Comment createComment(final CommentRequest request, final String userId) {
        if (request.parentId() != null) {
            // Called only for its CommentNotFoundException, so a reply to a missing parent is
            // never stored.
            getComment(request.parentId());
        }
        // One instant serves both times, so a fresh comment has createdAt equal to updatedAt.
        final var now = now();
        final var comment = Comment.builder()
                .id(idGenerator.generate())
                .type(request.type())
                .entityId(request.entityId())
                .parentId(request.parentId())
                .userId(userId)
                .content(request.content())
                .status(Objects.requireNonNullElse(request.status(), CommentStatus.OPEN))
                .details(request.details())
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The built comment is returned as it was inserted, without being read back.
        commentRepository.insert(comment);
        return comment;
    }

    Comment getComment(final String commentId) {
        return commentRepository.findById(commentId).orElseThrow(() -> new CommentNotFoundException(commentId));
    }

    /** Only the author edits a comment: the content is replaced, status and details when given. */
    Comment updateComment(final CommentRequest request, final String commentId, final UserRepresentation currentUser) {
        final var comment = getComment(commentId);
        // Compares the stored author id with the current user's unique id. Anyone else gets
        // CommentPermissionDeniedException before anything is changed.
        if (!comment.getUserId().equals(currentUser.getUniqueId())) {
            throw new CommentPermissionDeniedException("You don't have permission to delete/edit comment/reply");
        }
        comment.setContent(request.content());
        if (request.status() != null) {
            comment.setStatus(request.status());
        }
        if (request.details() != null) {
            comment.setDetails(request.details());
        }
        comment.setUpdatedAt(now());
        // Writes back only content, status, details and updatedAt; id, type, entity, parent,
        // author and createdAt stay as stored.
        commentRepository.update(commentId, comment);
        return comment;
    }

    PagedCollection<Comment> getComments(final String type, final String entityId, final List<CommentStatus> statuses,
                                         final int page, final int count) {
        // A null or empty status list means no filter. An empty list is still passed because the
        // repository expands it into an IN clause that anyStatus then bypasses.
        final var anyStatus = statuses == null || statuses.isEmpty();
        final var filter = anyStatus ? List.<CommentStatus>of() : statuses;
        return new PagedCollection<>(
                commentRepository.findTopLevel(type, entityId, anyStatus, filter, count, (long) page * count),
                commentRepository.countTopLevel(type, entityId, anyStatus, filter), page, count);
    }

    PagedCollection<Comment> getReplies(final String commentId, final int page, final int count) {
        return new PagedCollection<>(commentRepository.findReplies(commentId, count, (long) page * count),
                commentRepository.countReplies(commentId), page, count);
    }

    /** Unknown ids are skipped; a missing status keeps the stored one. */
    void batchUpdateCommentDetails(final List<CommentDetailsUpdateRepresentation> commentDetails) {
        // Ids are collected into a set, so a repeated id is fetched only once.
        final var ids = commentDetails.stream().map(CommentDetailsUpdateRepresentation::getId).collect(Collectors.toSet());
        // Returns before querying when the batch is empty.
        if (ids.isEmpty()) {
            return;
        }
        // One query loads every targeted comment, which is then indexed by id for the loop below.
        final var comments = commentRepository.findAllByIds(ids).stream()
                .collect(Collectors.toMap(Comment::getId, Function.identity()));
        final var now = now();
        // Updates are applied in list order. If an id appears twice, both updates are written and
        // the later one wins.
        commentDetails.forEach(update -> {
            final var comment = comments.get(update.getId());
            if (comment != null) {
                // Details are replaced as given, so a null map clears the stored anchor.
                comment.setDetails(update.getDetails());
                if (update.getStatus() != null) {
                    comment.setStatus(update.getStatus());
                }
                // Every comment in the batch gets the same update time.
                comment.setUpdatedAt(now);
                commentRepository.update(comment.getId(), comment);
            }
        });
    }

    // The database keeps microseconds at most, so what is returned matches what is read back.
    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }
}
