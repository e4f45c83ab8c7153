/*
 * Changes to an existing review, found by id: description, status, reviewers and publishers.
 */
package com.quabevel.team.project.review.api.representations;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdateProjectReviewRepresentation {
    private String id;
    private String description;
    private String status;
    private List<String> reviewers;
    private List<String> publishers;
}
