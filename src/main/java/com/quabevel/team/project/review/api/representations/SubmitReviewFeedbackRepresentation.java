/*
 * A reviewer's decision on a review, with a comment.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubmitReviewFeedbackRepresentation {
    private String reviewId;
    private String decision;
    private String comment;
}
