/*
 * Maps a published project and its per-version details into one representation; null gives null.
 */
package com.quabevel.pro.catalog.core.service.mappers;

import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation.VersionInfo;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;

import jakarta.inject.Singleton;

import java.util.LinkedHashMap;
import java.util.Map;

@Singleton
public class PublishedProjectMapper {

    public PublishedProjectRepresentation toDto(PublishedProject project) {
        if (project == null) {
            return null;
        }
        Map<String, VersionInfo> versions = new LinkedHashMap<>();
        // The LinkedHashMap keeps the versions under the same names, in the order getVersionInfo
        // iterates them.
        project.getVersionInfo().forEach((name, version) -> versions.put(name, toDto(version)));
        return new PublishedProjectRepresentation(project.getId(), project.getName(), project.getPackageName(),
                project.getDescription(), project.getLatestVersion(), versions);
    }

    /**
     * Copies a version's folder id, version, release notes, publisher and publish time.
     */
    private static VersionInfo toDto(PublishedProjectVersion version) {
        return new VersionInfo(version.getFolderId(), version.getVersion(), version.getReleaseNotes(),
                version.getPublishedBy(), version.getPublishedAt());
    }
}
