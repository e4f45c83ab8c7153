/*
 * Changes to one comment of a review: its text and its status.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdateCommentRepresentation {
    private String reviewId;
    private String commentId;
    private String content;
    private String status;
}
