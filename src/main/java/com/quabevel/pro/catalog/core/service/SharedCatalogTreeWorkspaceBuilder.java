/*
 * Builds a new root and hangs on it every project folder the current user does not own, skipping
 * those that sit inside such a project or inside the project hub. The chosen nodes are added as
 * they are, with their children, sorted by name without regard to case. The base class then either
 * prunes a copy of this root or returns it directly.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AccessLevel;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The projects of other users that the current user sees, outside the project hub, under a copy of the catalog
 * root node. A project inside another such project stays in its place below it.
 */
public class SharedCatalogTreeWorkspaceBuilder extends AbstractCatalogTreeWorkspaceBuilder {

    private final UserClientService userClientService;

    @Inject
    public SharedCatalogTreeWorkspaceBuilder(final UserClientService userClientService) {
        this.userClientService = userClientService;
    }

    @Override
    public boolean canHandle(final CatalogTreeWorkspace workspace) {
        return workspace == CatalogTreeWorkspace.SHARED;
    }

    @Override
    protected Optional<CatalogNodeRepresentation> workspaceRoot(final Map<String, CatalogNodeRepresentation> nodesById) {
        final String userId = userClientService.existingCurrentUserId();
        // The user may see nothing at the catalog root itself, so the root here is a new node.
        final CatalogNodeRepresentation shared = CatalogNodeRepresentation.newRootFolderNode();
        // The root gets access NONE whatever the user may hold on the real catalog root.
        shared.setAccessLevel(AccessLevel.NONE);
        nodesById.values().stream()
                .filter(node -> isSharedProject(node, userId))
                .filter(node -> !hasAncestor(node, nodesById, n -> isSharedProject(n, userId)
                        || Folder.PROJECT_HUB_FOLDER_ENTITY_ID.getUuid().equals(n.getId())))
                .sorted(Comparator.comparing(CatalogNodeRepresentation::getName, String.CASE_INSENSITIVE_ORDER))
                .forEach(shared::add);
        return Optional.of(shared);
    }

    private static boolean isSharedProject(final CatalogNodeRepresentation node, final String userId) {
        // A node with no owner counts as shared unless the user id is null as well.
        return node.getFolderType() == NodeFolderType.PROJECT && !Objects.equals(userId, node.getOwner());
    }

    private static boolean hasAncestor(final CatalogNodeRepresentation node,
                                       final Map<String, CatalogNodeRepresentation> nodesById,
                                       final Predicate<CatalogNodeRepresentation> test) {
        // Walks the parent links upward and stops when a parent id is missing from the map, which
        // ends the walk at the top.
        for (CatalogNodeRepresentation parent = nodesById.get(node.getParentFolderId()); parent != null;
             parent = nodesById.get(parent.getParentFolderId())) {
            if (test.test(parent)) {
                return true;
            }
        }
        return false;
    }
}
