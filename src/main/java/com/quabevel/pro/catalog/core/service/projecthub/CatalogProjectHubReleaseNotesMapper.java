/*
 * Maps each published version to one line through releaseNotes and collects the lines into an
 * unmodifiable list, consuming the stream.
 */
package com.quabevel.pro.catalog.core.service.projecthub;

import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;

import java.util.List;
import java.util.stream.Stream;

/** The release notes of published versions, one line each, in the order given. */
public class CatalogProjectHubReleaseNotesMapper {

    public List<String> versionStreamToReleaseNotes(final Stream<PublishedProjectVersion> versions) {
        return versions.map(CatalogProjectHubReleaseNotesMapper::releaseNotes).toList();
    }

    // The version name leads, since the list names no versions otherwise; a version without notes keeps its name.
    private static String releaseNotes(final PublishedProjectVersion version) {
        final String notes = version.getReleaseNotes();
        // Null or blank notes give the bare version name. Otherwise version 2.1 with notes Fixes
        // gives "2.1: Fixes", with the notes left unstripped.
        return notes == null || notes.isBlank() ? version.getVersion() : version.getVersion() + ": " + notes;
    }
}
