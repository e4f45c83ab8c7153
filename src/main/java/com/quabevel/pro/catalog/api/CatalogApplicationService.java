/*
 * Declares the catalog operations over folders, assets, projects, packages, scheduled events and
 * user-owned content. Reads return representation types or Optionals, while the update, revert,
 * convert and remove methods take an entity id together with a long revision or version number.
 * Asset lookups are generic over AssetRepresentation, so the caller's assignment target fixes the
 * returned subtype. The single-argument getAssetById delegates to the two-argument form, so
 * implementations need only supply the latter.
 */
package com.quabevel.pro.catalog.api;

import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.pro.catalog.api.commands.AssetCommand;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AssetContentRepresentation;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.CopyEntityRequest;
import com.quabevel.pro.catalog.api.representations.EntityHistoryEntryRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.ScheduledEventRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.WithAffectedEntities;
import com.quabevel.pro.catalog.core.model.EntityId;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface CatalogApplicationService {

  /**
   * Returns only a boolean, where getEntityById returns the full representation.
   */
  boolean entityExistsById(String entityId);

  EntityRepresentation getEntityById(String entityId);

  /**
   * requestedRevision picks which revision's SQL content is returned; CatalogAssetContentClient
   * declares the same signature.
   */
  AssetContentRepresentation getSqlAssetContent(String assetId, long requestedRevision);

  List<EntityHistoryEntryRepresentation> getEntityHistory(String entityId);

  /**
   * Returns the newest version as a long, the same numeric type the update and remove methods take
   * as revision.
   */
  long latestVersionNumber(String entityId);

  /**
   * Takes ids as strings but keys the result by EntityId, so callers must build EntityId values to
   * read entries.
   */
  Map<EntityId, Instant> entityIdToLatestRevisionTimestamp(Set<String> entityIds);

  /**
   * Here the long names the revision to return to, and the result is an asset representation.
   */
  AssetRepresentation revertAssetToRevision(String assetId, long revision);

  long numberOfAssets();

  long numberOfSqlEntities();

  Set<String> allSqlEntityIds();

  /**
   * Pages with offset and limit, whereas allSqlEntityIds returns every id in one Set.
   */
  Collection<SqlEntityRepresentation> allSqlEntities(int offset, int limit);

  Set<String> allTextualAssetIds();

  Collection<ScheduledEventRepresentation> allScheduledEvents();

  Collection<ScheduledEventRepresentation> allUserScheduledEvents();

  // Catalog Tree
  CatalogNodeRepresentation listWorkspaceTree(CatalogTreeWorkspace workspace);

  CatalogNodeRepresentation listWorkspaceTreeWithHiddenItems(CatalogTreeWorkspace workspace);

  FolderRepresentation createFolder(FolderCommand command);

  /**
   * Takes the folder id and a revision besides the command, while createFolder takes the command
   * alone.
   */
  FolderRepresentation updateFolder(String folderId, long folderRevision, FolderCommand command);

  FolderRepresentation getFolderById(String folderId);

  /**
   * Answers with a boolean rather than listing the children.
   */
  boolean hasChildren(String folderId);

  <T extends AssetRepresentation> T createAsset(AssetCommand command);

  <T extends AssetRepresentation> T createLinter(String command);

  <T extends AssetRepresentation> T updateAsset(
      String assetId, long assetRevision, AssetCommand command);

  <T extends AssetRepresentation> T updateSqlAssetContent(
      String assetId,
      long assetRevision,
      String content,
      List<CommentDetailsUpdateRepresentation> comment,
      CatalogOperationType operationType);

  /**
   * Unlike updateSqlAssetContent it takes no comment details and returns a manifest
   * representation.
   */
  ProjectManifestRepresentation updateProjectManifestContent(
      String assetId, long assetRevision, String content, CatalogOperationType operationType);

  /**
   * Also names a file within the action asset whose content is given.
   */
  ProjectActionRepresentation updateProjectActionContent(
      String assetId,
      long assetRevision,
      String fileName,
      String content,
      CatalogOperationType operationType);

  ProjectManifestRepresentation getProjectManifest(String assetId);

  ProjectMetadataRepresentation getProjectMetadata(String assetId);

  /**
   * Passes includeMetadata as true, so omitting the flag fetches metadata.
   */
  default <T extends AssetRepresentation> T getAssetById(String assetId) {
    return this.getAssetById(assetId, true);
  }

  <T extends AssetRepresentation> T getAssetById(String assetId, boolean includeMetadata);

  <T extends AssetRepresentation> Set<T> getAssetsByIds(Set<String> assetIds, boolean includeMetadata);

  void incrementExecutionStatsForSqlEntity(String entityId, Instant executionTime);

  Optional<CatalogPackage> getPackageById(String packageId);

  List<String> getProjectPackageIds(String projectId);

  List<ProjectRepresentation> getVisibleProjects();

  Optional<ProjectRepresentation> getProject(String projectOrAssetId);

  Optional<ProjectRepresentation> getParentProject(String entityId);

  Optional<String> getAssetName(String entityId);

  /** Moves folder or asset with the given {@code entityId} to a folder with {@code newParentId}. */
  WithAffectedEntities<EntityRepresentation> moveEntity(
      String entityId, String newParentId, boolean force);

  /** Migrates the given entity to a project structure. */
  FolderRepresentation migrateToProject(
      String entityId, CatalogTreeWorkspace workspace, boolean convertChildFolders);

  /**
   * Unlike migrateToProject, takes the entity's version and no workspace.
   */
  FolderRepresentation convertToProject(String entityId, long entityVersion, boolean convertChildFolders);

  /** Copies the folder or asset described by the given request. */
  WithAffectedEntities<EntityRepresentation> copyEntity(CopyEntityRequest command);

  /**
   * Needs the version as well as the id; nothing is returned.
   */
  void removeEntity(String entityId, long version);

  /** Returns true if the entity given by {@code entityId} can be viewed. */
  boolean canView(String entityId);

  /**
   * Returns true if the given {@code userId} can edit text of the asset given by {@code assetId}.
   */
  boolean canEditSqlAssetContent(String userId, String assetId);

  List<String> getVisibleAssetIds();

  /**
   * Takes any Collection of ids, where getAssetsByIds requires a Set plus a metadata flag.
   */
  Set<AssetRepresentation> getVisibleAssetsByIds(Collection<String> assetIds);

  FolderRepresentation getUserPersonalFolderByUsername(String username);

  FolderRepresentation getUsersHomeFolder();

  /**
   * Takes a username, as transferUserAssets does, rather than a user id.
   */
  void removeUserAssets(String username);

  /**
   * Transfers assets from {@code sourceUsername} to {@code targetUsername} and puts the transferred
   * assets in a folder {@code targetFolderName} on {@code targetUsername}.
   */
  void transferUserAssets(
      String sourceUsername,
      String targetUsername,
      String sourceFolderName,
      String targetFolderName,
      String newFolderName);

  /**
   * Takes just the two usernames of transferUserAssets, none of its folder names.
   */
  void validateUserAssetsTransfer(String sourceUsername, String targetUsername);

  List<String> getCurrentLiveEditors(String assetId);
}
