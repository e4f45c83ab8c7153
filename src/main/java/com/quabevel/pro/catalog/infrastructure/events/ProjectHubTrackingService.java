/*
 * Sends one tracking event for each project hub publication or removal through the injected
 * TrackingService. Both events carry the same three properties.
 */
package com.quabevel.pro.catalog.infrastructure.events;

import com.quabevel.pro.tracking.api.TrackingService;

import jakarta.inject.Inject;

import java.util.Map;

/** Reports publications to and removals from the project hub as tracking events. */
public class ProjectHubTrackingService {
    static final String PROJECT_PUBLISHED = "PROJECT_HUB_PROJECT_PUBLISHED";
    static final String PROJECT_REMOVED = "PROJECT_HUB_PROJECT_REMOVED";

    private final TrackingService trackingService;

    @Inject
    public ProjectHubTrackingService(TrackingService trackingService) {
        this.trackingService = trackingService;
    }

    public void onProjectPublished(String userId, String publishedProjectId, String version, boolean latestVersion) {
        trackingService.sendEvent(PROJECT_PUBLISHED, userId, properties(publishedProjectId, version, latestVersion));
    }

    public void onProjectRemoved(String userId, String publishedProjectId, String version, boolean latestVersion) {
        trackingService.sendEvent(PROJECT_REMOVED, userId, properties(publishedProjectId, version, latestVersion));
    }

    /**
     * Map.of rejects null keys and values, so publishedProjectId and version must be non-null, or
     * a NullPointerException is thrown before any event is sent; latestVersion is boxed into the
     * map.
     */
    private static Map<String, Object> properties(String publishedProjectId, String version, boolean latestVersion) {
        return Map.of("projectId", publishedProjectId, "version", version, "latestVersion", latestVersion);
    }
}
