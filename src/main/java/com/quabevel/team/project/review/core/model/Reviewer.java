/*
 * Immutable id and username of a user acting as reviewer, built by CollaboratorService.
 */
package com.quabevel.team.project.review.core.model;

import lombok.Value;

@Value
public class Reviewer {
    String userId;
    String name;
}
