package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Lookups by fully-qualified name, and building such names from entity ids with or without a
 * workspace prefix.
 */
public interface CatalogFqnApplicationService {

  boolean isWorkspacePrefixPresent(CatalogFqnRequest fqnRequest);

  // Asset Metadata operations
  Optional<SqlEntityRepresentation> getSqlEntityByFqn(CatalogFqnRequest fqnRequest);

  /**
   * Get personalized fully-qualified name for the entity by the given id. The name includes
   * workspace, for example @Personal/user/Folder/...
   *
   * @param entityId entity id
   */
  default Optional<String> getPersonalizedFqnById(String entityId) {
    // Passes a null project version, so no project snapshot version is applied.
    return getPersonalizedFqnById(entityId, null);
  }

  /**
   * Get personalized fully-qualified name for the entity by the given id (@Personal, @Shared,
   * @Project). Returns an entity name by its id considering @Project workspace and optional
   * snapshot version of the project.
   */
  Optional<String> getPersonalizedFqnById(String entityId, @Nullable String projectVersion);

  /**
   * Batch form with no project version parameter; the result maps strings to strings.
   */
  Map<String, String> getPersonalizedFqnsByIds(Collection<String> entityIds);

  /**
   * Get fully-qualified name for the entity by the given id (@Personal, @Shared, Project), without
   * a project version.
   *
   * @param entityId entity id
   */
  default Optional<String> getFqnById(String entityId) {
    // Passes a null project version, so the name is built without a snapshot version.
    return getFqnById(entityId, null);
  }

  /**
   * Get fully-qualified name for the entity by the given id (@Personal, @Shared, Project). Returns
   * an entity name by its id considering @Project workspace and optional snapshot version of the
   * project.
   *
   * @param entityId entity id
   * @param projectVersion project version (project snapshot version)
   */
  Optional<String> getFqnById(String entityId, @Nullable String projectVersion);

  /**
   * Batch form of getFqnById, with no project version parameter.
   */
  Map<String, String> getFqnsByIds(Collection<String> entityIds);

  // Package Operations
  Optional<CatalogPackage> getPackageByFqn(CatalogFqnRequest fqnRequest);

  // Project Operations
  ProjectRepresentation getProjectByFqn(CatalogFqnRequest fqnRequest);

  // Catalog Tree Node Operations
  Collection<CatalogFlatNodeRepresentation> getDirectChildNodesByFqn(CatalogFqnRequest fqnRequest);

  CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest);

  <T extends AssetRepresentation> T getAssetByFqn(CatalogFqnRequest fqnRequest);
}
