/*
 * Event naming the author, the new review and the project under review.
 */
package com.quabevel.team.project.review.api.event;

import com.quabevel.pro.event.api.Event;

public record ProjectReviewCreatedEvent(String authorId, String reviewId, String projectId) implements Event {
}
