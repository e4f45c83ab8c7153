/*
 * A new comment: the review, the entity it is about, the parent comment it answers, and its text.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PostCommentRepresentation {
    private String reviewId;
    private String entityId;
    private String parentId;
    private String content;
}
