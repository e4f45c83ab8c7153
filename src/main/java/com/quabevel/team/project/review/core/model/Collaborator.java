/*
 * An immutable user id paired with the username it resolved to, for anyone taking part in a
 * review.
 */
package com.quabevel.team.project.review.core.model;

import lombok.Value;

@Value
public class Collaborator {
    String userId;
    String name;
}
