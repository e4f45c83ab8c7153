/*
 * A user who can be offered as reviewer: id, username and display name.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Value;

@Value
public class ReviewerCandidateRepresentation {
    String userId;
    String username;
    String name;
}
