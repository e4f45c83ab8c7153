/*
 * Returns the project hub folder node as the workspace root, looked up by its fixed id in the node
 * map.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.core.model.Folder;

import java.util.Map;
import java.util.Optional;

/** The Project Hub folder with the published projects the current user sees. */
public class ProjectHubCatalogTreeWorkspaceBuilder extends AbstractCatalogTreeWorkspaceBuilder {

    @Override
    public boolean canHandle(final CatalogTreeWorkspace workspace) {
        return workspace == CatalogTreeWorkspace.PROJECT_HUB;
    }

    @Override
    protected Optional<CatalogNodeRepresentation> workspaceRoot(final Map<String, CatalogNodeRepresentation> nodesById) {
        // The key is the uuid text, so matching is exact, unlike EntityId equality, which ignores
        // case; a missing node gives a null tree.
        return Optional.ofNullable(nodesById.get(Folder.PROJECT_HUB_FOLDER_ENTITY_ID.getUuid()));
    }
}
