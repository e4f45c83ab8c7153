/*
 * Immutable value kept in the versionInfo JSON of a published project; Lombok's Value gives
 * private final fields, getters, equals and hashCode.
 */
package com.quabevel.pro.catalog.core.model.projecthub;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

import lombok.Value;

/** One published version of a project: the folder in the project hub that holds its copy. */
@Value
public class PublishedProjectVersion {
    String folderId;
    String version;
    String releaseNotes;
    String publishedBy;
    Instant publishedAt;

    /**
     * Jackson has no default constructor to use here, so the JsonProperty names map each JSON
     * field to an argument; renaming a field means it must still match the stored JSON.
     */
    @JsonCreator
    public PublishedProjectVersion(@JsonProperty("folderId") String folderId,
                                   @JsonProperty("version") String version,
                                   @JsonProperty("releaseNotes") String releaseNotes,
                                   @JsonProperty("publishedBy") String publishedBy,
                                   @JsonProperty("publishedAt") Instant publishedAt) {
        this.folderId = folderId;
        this.version = version;
        this.releaseNotes = releaseNotes;
        this.publishedBy = publishedBy;
        this.publishedAt = publishedAt;
    }
}
