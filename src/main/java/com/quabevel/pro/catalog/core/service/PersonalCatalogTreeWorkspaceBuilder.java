/*
 * Finds the current user's home folder among all nodes and hands it to the base class as the
 * workspace root.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

/** The current user's home folder, /Users/&lt;username&gt;. */
public class PersonalCatalogTreeWorkspaceBuilder extends AbstractCatalogTreeWorkspaceBuilder {

    private final UserClientService userClientService;

    @Inject
    public PersonalCatalogTreeWorkspaceBuilder(final UserClientService userClientService) {
        this.userClientService = userClientService;
    }

    @Override
    public boolean canHandle(final CatalogTreeWorkspace workspace) {
        return workspace == CatalogTreeWorkspace.PERSONAL;
    }

    @Override
    protected Optional<CatalogNodeRepresentation> workspaceRoot(final Map<String, CatalogNodeRepresentation> nodesById) {
        // Matching is by name, so a home folder renamed away from the username is not found.
        final String username = userClientService.existingCurrentUser().getUsername();
        // Scans every node: a match must sit directly under the Users folder, be a USER_HOME
        // folder and carry the username in the same case; if several match, the first one the map
        // yields wins, and no match gives an empty workspace.
        return nodesById.values().stream()
                .filter(node -> Folder.USERS_FOLDER_ENTITY_ID.getUuid().equals(node.getParentFolderId()))
                .filter(node -> node.getFolderType() == NodeFolderType.USER_HOME && username.equals(node.getName()))
                .findFirst();
    }
}
