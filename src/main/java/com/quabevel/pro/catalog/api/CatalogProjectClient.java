package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogProjectTreeRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.validation.ValidationException;

import java.util.Optional;

/** Access to Catalog project files and metadata. */
public interface CatalogProjectClient {

  /** Get project details. */
  ProjectRepresentation getProjectByFqn(CatalogFqnRequest fqnRequest);

  /** Get the file/folder (catalog node) for a given fully-qualified name. */
  CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest);

  /** Get project metadata by a project asset ID. */
  ProjectMetadataRepresentation getProjectMetadata(String projectAssetId) throws ValidationException;

  /** Get project file tree (all files and folders for the project with the given project asset ID). */
  Optional<CatalogProjectTreeRepresentation> getProjectTreeById(final String projectId);

  /** Get the maximum revision id of the project tree. */
  long getMaxRevisionIdForTree(final String projectId);
}
