package com.quabevel.pro.catalog.api.representations.projecthub;

/**
 * Publishes a copy of the project folder projectId to the project hub as version projectVersion;
 * latestVersion makes it the version that callers get by default.
 */
public record PublishProjectRequest(String projectId, String projectVersion, String releaseNotes, boolean latestVersion) {
}
