/*
 * Finds the Legacy workspace root by its fixed folder id in the node map, and the base class then
 * builds the tree from it.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;

import java.util.Map;
import java.util.Optional;

/** The Legacy folder: the catalog content from before workspaces. */
public class LegacyCatalogTreeWorkspaceBuilder extends AbstractCatalogTreeWorkspaceBuilder {

    // The same id CatalogClientServiceImpl and CatalogProjectHubApplicationServiceImpl test for.
    static final String LEGACY_FOLDER_ID = "168d6838-1274-4217-8657-80a23c16552b";

    @Override
    public boolean canHandle(final CatalogTreeWorkspace workspace) {
        return workspace == CatalogTreeWorkspace.LEGACY;
    }

    @Override
    protected Optional<CatalogNodeRepresentation> workspaceRoot(final Map<String, CatalogNodeRepresentation> nodesById) {
        // The map is keyed by uuid text, so the key must match exactly; a missing folder gives
        // empty and therefore a null tree.
        return Optional.ofNullable(nodesById.get(LEGACY_FOLDER_ID));
    }
}
