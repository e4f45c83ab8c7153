/*
 * An immutable catalog path request. The plain factory sets neither version nor root, and each
 * wither returns a copy with one field replaced.
 */
package com.quabevel.pro.catalog.api;

import javax.annotation.Nullable;

/**
 * A catalog path, optionally at a published project version and relative to a root folder id
 * instead of the catalog root.
 */
public record CatalogFqnRequest(String fqn, @Nullable String projectVersion, @Nullable String rootId) {

    public static CatalogFqnRequest fqn(String fqn) {
        // Null version and null root mean the current catalog, resolved from the catalog root.
        return new CatalogFqnRequest(fqn, null, null);
    }

    public CatalogFqnRequest withProjectVersion(@Nullable String version) {
        // Passing null clears a previously set version.
        return new CatalogFqnRequest(fqn, version, rootId);
    }

    public CatalogFqnRequest withRootId(@Nullable String root) {
        return new CatalogFqnRequest(fqn, projectVersion, root);
    }
}
