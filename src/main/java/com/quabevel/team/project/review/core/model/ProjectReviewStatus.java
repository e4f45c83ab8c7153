/*
 * Review states; ProjectReview admits feedback, new comments and publishing only while OPEN.
 */
package com.quabevel.team.project.review.core.model;

/** A review is open until its project is published or the review is closed. */
public enum ProjectReviewStatus {
    OPEN,
    PUBLISHED,
    CLOSED
}
