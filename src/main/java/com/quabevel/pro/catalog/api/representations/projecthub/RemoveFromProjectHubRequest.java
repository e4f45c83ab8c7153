package com.quabevel.pro.catalog.api.representations.projecthub;

import java.util.List;

/** Removes versions of a published project; with no versions the whole project goes. */
public record RemoveFromProjectHubRequest(String publishedProjectId, List<String> versions) {
}
