/*
 * Names the review, and the comment within it, to delete.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class DeleteCommentRequestRepresentation {
    private String reviewId;
    private String commentId;
}
