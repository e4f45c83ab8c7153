package com.quabevel.pro.catalog.api;

import com.quabevel.pro.action.common.api.TriggerType;
import com.quabevel.pro.catalog.api.commands.CreateSqlFilesCommand;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogProjectTreeRepresentation;
import com.quabevel.pro.catalog.api.representations.CreatedSqlFileRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.ProjectHubAssetSearchResult;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface CatalogClientService extends CatalogProjectClient, CatalogAssetContentClient {

  // Assets and Projects information
  boolean canView(String entityId);

  boolean canEdit(String assetId);

  boolean entityExistsById(String id);

  Optional<String> getNameById(String id);

  /**
   * Same lookup as the one-argument form, but for a given version of the entity.
   */
  Optional<String> getNameById(String id, long version);

  void verifyReadAllowed(final String id, final String schemaName);

  /**
   * Returns the entity directly; getEntityById is the Optional variant of this lookup.
   */
  EntityRepresentation getExistingEntityById(String id);

  Optional<EntityRepresentation> getEntityById(String entityId);

  Optional<ProjectRepresentation> getProjectById(final String id);

  /**
   * Looks up a published project by package name, not by id.
   */
  Optional<PublishedProjectRepresentation> getPublishedProjectByPackageName(String packageName);

  @Override
  Optional<CatalogProjectTreeRepresentation> getProjectTreeById(String id);

  @Override
  long getMaxRevisionIdForTree(String rootId);

  // Published Projects in Project Hub
  CatalogNodeRepresentation getPublishedProjectTreeById(String packageId);

  /** Get fully-qualified name for the entity by the given id and optional project version. */
  Optional<String> getFqnById(String entityId, @Nullable String projectVersion);

  /**
   * Get personalized fully-qualified name for the entity by its id. The name includes workspace,
   * for example @Personal/user/Folder/... @Shared/user/... @Project/project/...
   */
  Optional<String> getPersonalizedFqnById(String id);

  ProjectHubAssetSearchResult findProjectByAsset(String assetId);

  /**
   * The address holds the project id and fqn, plus an optional version and published project id;
   * its fqnRequest() turns these into a lookup.
   */
  Optional<CatalogProjectAddress> getProjectAddress(String assetId);

  Optional<EntityRepresentation> getPublishedProjectEntityByFqn(
      String packageName, String projectVersion, String fqn);

  /**
   * Retrieve metadata for the actions of the given {@link ProjectActionRepresentation}.
   *
   * @param action action
   * @param includeFileMetadata true if file metadata should be included in the response
   * @param triggerTypeValues optional filter by trigger types, if null then all project action
   *     metadata will be returned
   * @return project action metadata
   */
  ProjectActionMetadataRepresentation getProjectActionMetadata(
      ProjectActionRepresentation action,
      boolean includeFileMetadata,
      @Nullable List<String> triggerTypeValues);

  /**
   * Returns a Collection here, while CatalogApplicationService.getVisibleProjects returns a List.
   */
  Collection<ProjectRepresentation> getVisibleProjects();

  PublishedProjectRepresentation publishProject(PublishProjectRequest publishProjectRequest);

  CatalogNodeRepresentation allEntitiesByWorkspaceAsTree(CatalogTreeWorkspace workspace);

  /**
   * Maps an entity id to its tree workspace. canViewWorkspace then checks access to a whole
   * workspace.
   */
  CatalogTreeWorkspace getCatalogTreeWorkspace(String id);

  boolean canViewWorkspace(CatalogTreeWorkspace workspace);

  Optional<ProjectRepresentation> getProjectByAsset(String assetId);

  /**
   * Creates several SQL files from one command and returns one representation per created file.
   */
  List<CreatedSqlFileRepresentation> createSqlFiles(CreateSqlFilesCommand command);

  /**
   * Get {@link ProjectActionMetadataRepresentation} for the given action and/or trigger type.
   *
   * @param action action
   * @param triggerType trigger type
   * @param includeFileMetadata true if file metadata should be included in the response
   * @return project action metadata
   */
  List<ProjectActionMetadataRepresentation> getProjectActionMetadata(
      @Nonnull String action,
      @Nonnull TriggerType triggerType,
      boolean includeFileMetadata);
}
