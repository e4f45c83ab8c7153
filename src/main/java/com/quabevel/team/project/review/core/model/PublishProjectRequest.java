/*
 * The final fields come from the API request through the mapper. publishedProjectId starts null
 * and is read by ProjectReview.publishProject after the catalog call.
 */
package com.quabevel.team.project.review.core.model;

import lombok.Data;

/** What to publish; publishing fills in the published project and the folder of the new version. */
@Data
public class PublishProjectRequest {
    private final String projectId;
    private final String version;
    private final String releaseNotes;
    private final boolean latestVersion;
    private String publishedProjectId;
    private String parentFolderId;
}
