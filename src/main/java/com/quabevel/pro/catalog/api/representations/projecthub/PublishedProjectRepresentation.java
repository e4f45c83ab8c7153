package com.quabevel.pro.catalog.api.representations.projecthub;

import java.time.Instant;
import java.util.Map;

/** A project in the project hub with its published versions, keyed by version name. */
public record PublishedProjectRepresentation(
        String id,
        String name,
        String packageName,
        String description,
        String latestVersion,
        Map<String, VersionInfo> versionInfo) {

    /** One published version: the folder that holds its copy of the project, and its release notes. */
    public record VersionInfo(String folderId, String version, String releaseNotes, String publishedBy,
                              Instant publishedAt) {
    }
}
