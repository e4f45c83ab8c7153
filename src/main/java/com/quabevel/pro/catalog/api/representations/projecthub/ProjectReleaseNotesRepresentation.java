package com.quabevel.pro.catalog.api.representations.projecthub;

import java.util.List;

/** The release notes of a version and of the versions before it, newest first. */
public record ProjectReleaseNotesRepresentation(String name, String version, List<String> releaseNotes) {
}
