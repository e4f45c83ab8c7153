/*
 * Lists each removed project version and flags the one that was its project's latest.
 */
package com.quabevel.pro.catalog.core.model.projecthub;

import java.util.List;

/** The project versions a removal from the project hub took away. */
public record ProjectHubRemovalResult(List<RemovedProject> removedProjects) {

    public record RemovedProject(String projectId, String versionName, boolean isLatestVersion) {
    }
}
