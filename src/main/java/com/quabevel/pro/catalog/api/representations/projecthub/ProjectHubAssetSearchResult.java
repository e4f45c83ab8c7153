package com.quabevel.pro.catalog.api.representations.projecthub;

/** Where an asset of the project hub lies: its project, the version and its path inside the version. */
public record ProjectHubAssetSearchResult(PublishedProjectRepresentation publishedProject, String version, String fqn) {
}
