/*
 * A user who can be offered as publisher: id, username and display name.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Value;

@Value
public class PublisherCandidateRepresentation {
    String userId;
    String username;
    String name;
}
