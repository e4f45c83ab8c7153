package com.quabevel.script.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.annotation.Nullable;

/**
 * Position of a decl in a package source code.
 *
 * @param resourceScheme Source code URI scheme.
 * @param resourceId     Source id/digest, depends on the resource scheme, can be empty if not available. <ul> <li>Catalog scheme: decl asset id.</li> </ul>
 * @param resourcePath   Source path.
 * @param position       Position in a source.
 */
public record DeclPosition(String resourceScheme, String resourceId, String resourcePath, Position position) {
    public static final String CATALOG_SCHEME = "catalog";

    /**
     * @return Decl asset id, or {@code null} when the resource scheme is not the catalog scheme.
     */
    @JsonIgnore
    @Nullable
    public String catalogAssetId() {
        // Only under the catalog scheme is resourceId an asset id, so any other scheme gives null
        // even when resourceId is set. The value is derived, so JsonIgnore keeps it out of
        // serialized positions.
        return CATALOG_SCHEME.equals(resourceScheme) ? resourceId : null;
    }
}
