/*
 * Immutable value; versions lists every published version as plain strings.
 */
package com.quabevel.team.project.review.api.representations;

import java.util.List;

import lombok.Value;

/** Where the project is published: the package, its latest version and every published version; empty before the first. */
@Value
public class ProjectPublicationDetailsRepresentation {
    String projectId;
    String packageName;
    String latestVersion;
    List<String> versions;
}
