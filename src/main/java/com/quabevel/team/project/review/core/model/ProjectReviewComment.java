/*
 * Mutable comment record whose setters ProjectReview uses for edits, plus a factory that fills in
 * the id, the status and the timestamps.
 */
package com.quabevel.team.project.review.core.model;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

/** A comment on an entity of a reviewed project, or a reply to one (parentId set). Status is OPEN or RESOLVED. */
@Data
@AllArgsConstructor
public class ProjectReviewComment {
    /**
     * The only status this code assigns itself; other values arrive through setStatus from update
     * requests.
     */
    public static final String OPEN = "OPEN";

    private String id;
    private String reviewId;
    private String entityId;
    private String parentId;
    private String authorId;
    private String content;
    private String status;
    private Instant createdAt;
    private Instant updatedAt;

    /**
     * Package-private, so comments come from ProjectReview.postComment; it gives a random UUID id
     * and one shared instant for both timestamps.
     */
    static ProjectReviewComment create(String reviewId, String entityId, String parentId, String authorId,
                                       String content) {
        Instant now = Instant.now();
        return new ProjectReviewComment(UUID.randomUUID().toString(), reviewId, entityId, parentId, authorId, content,
                OPEN, now, now);
    }
}
