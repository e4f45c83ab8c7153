/*
 * Immutable pair of a user id and a display name.
 */
package com.quabevel.team.project.review.core.model;

import lombok.Value;

@Value
public class Author {
    String userId;
    String name;
}
