/*
 * Immutable publication summary that a project gets from the catalog, which the mapper copies
 * field by field into the API representation.
 */
package com.quabevel.team.project.review.core.model;

import java.util.List;

import lombok.Value;

/** A project's publication: its package, latest version and every published version; no versions before the first. */
@Value
public class ProjectDetails {
    String projectId;
    String packageName;
    String latestVersion;
    List<String> versions;
}
