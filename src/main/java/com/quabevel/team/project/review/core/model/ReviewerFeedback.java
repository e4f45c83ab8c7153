/*
 * Mutable feedback record that the mapper builds with submittedAt set to the mapping time;
 * ProjectReview matches it to its reviewer by reviewerId.
 */
package com.quabevel.team.project.review.core.model;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A reviewer's verdict; a reviewer's later feedback replaces the earlier one. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReviewerFeedback {
    private String reviewerId;
    private Decision decision;
    private String comment;
    private Instant submittedAt;

    public enum Decision {
        APPROVED,
        CHANGES_REQUESTED
    }
}
