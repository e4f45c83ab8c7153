/*
 * Request to publish a review's project as a named version, with release notes and a
 * latest-version flag.
 */
package com.quabevel.team.project.review.api.representations;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PublishProjectRequestRepresentation {
    private String reviewId;
    private String version;
    private String releaseNotes;
    private boolean latestVersion;
}
