/*
 * Declares a workspace-specific resolver of full names to catalog entities, alongside the path
 * prefixes for the personal, shared, legacy and Project Hub workspaces. Each implementation
 * reports through accept whether it takes a given full name and through isDefault whether it is
 * the default; the lookups then resolve a CatalogFqnRequest to entities, packages, projects or
 * tree nodes.
 */
package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;

import java.util.Collection;
import java.util.Optional;

public interface CatalogFqnWorkspaceService {

  String PERSONAL_WORKSPACE_PATH_PREFIX = "@Personal";
  String SHARED_WORKSPACE_PATH_PREFIX = "@Shared";
  String LEGACY_WORKSPACE_PATH_PREFIX = "@Legacy";
  String PROJECT_HUB_WORKSPACE_PATH_PREFIX = "@Project Hub";

  static boolean isProjectHubPath(String path) {
    String stripped = path.strip();
    return stripped.equals(PROJECT_HUB_WORKSPACE_PATH_PREFIX)
        || stripped.startsWith(PROJECT_HUB_WORKSPACE_PATH_PREFIX + "/");
  }

  boolean accept(String fullName);

  boolean isDefault();

  // Asset Metadata Operations
  Optional<SqlEntityRepresentation> getSqlEntityByFqn(CatalogFqnRequest fqnRequest);

  // Package Operations
  Optional<CatalogPackage> getPackageByFqn(CatalogFqnRequest fqnRequest);

  // Project Operations
  ProjectRepresentation getProjectByFqn(CatalogFqnRequest fqnRequest);

  // Catalog Tree Node Operations
  Collection<CatalogFlatNodeRepresentation> getDirectChildNodesByFqn(CatalogFqnRequest fqnRequest);

  CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest);

  <T extends AssetRepresentation> T getAssetByFqn(CatalogFqnRequest fqnRequest);

  Optional<EntityRepresentation> getEntityByFqn(CatalogFqnRequest fqnRequest);
}
