/*
 * Request for a new review: the project, a description, and lists of reviewers and publishers
 * given as strings.
 */
package com.quabevel.team.project.review.api.representations;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateProjectReviewRepresentation {
    private String projectId;
    private String description;
    private List<String> reviewers;
    private List<String> publishers;
}
