/*
 * Declares Project Hub operations: publishing a project, finding, listing and removing published
 * projects, reading release notes per package version, and resolving trees, entity versions and
 * project addresses.
 */
package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.ProjectReleaseNotesRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.RemoveFromProjectHubRequest;

import java.util.Collection;
import java.util.Optional;

public interface CatalogProjectHubApplicationService {

  PublishedProjectRepresentation publishProject(PublishProjectRequest publishProjectRequest);

  /**
   * Returns a collection for a package name, where getPublishedProjectByPackageName returns at
   * most one.
   */
  Collection<PublishedProjectRepresentation> findPublishedProjectsByPackageName(String projectName);

  Optional<PublishedProjectRepresentation> getPublishedProjectByPackageName(String packageName);

  Collection<PublishedProjectRepresentation> listViewablePublishedProjects();

  ProjectReleaseNotesRepresentation getPublishedProjectReleaseNotes(
      String packageName, String packageVersion);

  void removeFromProjectHub(RemoveFromProjectHubRequest request);

  CatalogNodeRepresentation getPublishedProjectTreeById(String projectId);

  Optional<String> findLatestProjectHubEntityVersion(String assetFqn);

  /**
   * Takes a published project id and returns a CatalogProjectAddress, whose fqnRequest builds a
   * lookup with the address's version.
   */
  Optional<CatalogProjectAddress> getProjectAddress(String publishedProjectId);
}
