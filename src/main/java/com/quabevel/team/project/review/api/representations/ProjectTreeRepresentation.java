/*
 * A reviewed project's id and name, with the root of its catalog tree.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Value;

@Value
public class ProjectTreeRepresentation {
    String projectId;
    String projectName;
    CatalogTreeRepresentation root;
}
