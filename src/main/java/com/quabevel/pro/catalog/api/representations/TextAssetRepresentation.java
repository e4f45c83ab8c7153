/*
 * Text asset snapshot: identity, fqn, asset type, revision id and its full text content.
 */
package com.quabevel.pro.catalog.api.representations;

public record TextAssetRepresentation(String id, String fqn, AssetType assetType, long revisionId, String content) {
}
