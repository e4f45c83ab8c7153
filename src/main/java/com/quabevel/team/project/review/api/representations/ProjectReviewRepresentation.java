/*
 * Immutable view of a review. It holds the project, the author, a description, the status,
 * reviewers and publishers as Member values, the id of a published project and timestamps.
 */
package com.quabevel.team.project.review.api.representations;

import java.time.Instant;
import java.util.List;

import lombok.Value;

@Value
public class ProjectReviewRepresentation {
    String id;
    String projectId;
    String projectName;
    Member author;
    String description;
    String status;
    List<Member> reviewers;
    List<Member> publishers;
    String publishedProjectId;
    Instant createdAt;
    Instant updatedAt;

    /** A collaborator; decision is a reviewer's feedback, null until given. */
    @Value
    public static class Member {
        String userId;
        String name;
        String decision;
    }
}
