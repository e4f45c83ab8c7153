package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.AssetContentRepresentation;
import com.quabevel.pro.catalog.api.representations.TextAssetRepresentation;

/**
 * Text content access to catalog assets. Reads and creation can go by fully-qualified name, while
 * replace and delete go by asset id and also need the asset version.
 */
public interface CatalogAssetContentClient {

  /** Get SQL Asset's content for a given Asset's ID and a version (revision number of the asset). */
  AssetContentRepresentation getSqlAssetContent(String assetId, long requestedRevision);

  /** Get Asset's metadata and content for a given full name. */
  TextAssetRepresentation getAssetByFqn(CatalogFqnRequest fqnRequest);

  /** Check if the entity by the given full name is a folder. */
  boolean isFolder(CatalogFqnRequest fqnRequest);

  /** Creates a new Asset for the given fully-qualified name and content. */
  TextAssetRepresentation createAsset(CatalogFqnRequest fqnRequest, String content);

  /** Replaces the Asset's content with the given value at the given version. */
  TextAssetRepresentation replaceAssetContent(String assetId, String content, long version);

  /** Deletes the Asset from the catalog. */
  void deleteAsset(String assetId, long assetVersion);
}
