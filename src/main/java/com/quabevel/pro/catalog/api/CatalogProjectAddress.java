/*
 * Bundles a project's id, full name and optional version and published id.
 */
package com.quabevel.pro.catalog.api;

import javax.annotation.Nullable;

public record CatalogProjectAddress(
    String projectId, String fqn, @Nullable String version, @Nullable String publishedProjectId) {

  public CatalogFqnRequest fqnRequest() {
    return CatalogFqnRequest.fqn(fqn).withProjectVersion(version);
  }
}
