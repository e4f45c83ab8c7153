package com.quabevel.pro.catalog.api.representations;

/** Copies the item with entityId, and everything below it, into the folder targetFolderId. */
public record CopyEntityRequest(String entityId, String targetFolderId, boolean overwrite) {
}
