/*
 * Immutable view of one review comment: where it sits, who wrote it, its text, status and
 * timestamps.
 */
package com.quabevel.team.project.review.api.representations;

import java.time.Instant;

import lombok.Value;

@Value
public class ProjectReviewCommentRepresentation {
    String id;
    String reviewId;
    String entityId;
    String entityName;
    String parentId;
    String authorId;
    String authorName;
    String content;
    String status;
    Instant createdAt;
    Instant updatedAt;
}
