/*
 * Immutable id and username of a user acting as publisher, built by CollaboratorService.
 */
package com.quabevel.team.project.review.core.model;

import lombok.Value;

@Value
public class Publisher {
    String userId;
    String name;
}
