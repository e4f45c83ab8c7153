package com.quabevel.pro.catalog.api.representations;

/** The text of an asset at one revision. */
public record AssetContentRepresentation(String id, long revisionId, String data) {
}
