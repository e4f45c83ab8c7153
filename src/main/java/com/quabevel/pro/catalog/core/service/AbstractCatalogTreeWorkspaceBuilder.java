/*
 * Subclasses only find the workspace root in the map of all nodes by id; the two public builders
 * then return that root as it is or return a pruned copy.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogTreeWorkspaceBuilder;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * A workspace tree is the subtree under the workspace's root node. The plain tree leaves out the scheduled
 * events folders, whose events are listed on their own; a missing root gives null.
 */
public abstract class AbstractCatalogTreeWorkspaceBuilder implements CatalogTreeWorkspaceBuilder {

    protected abstract Optional<CatalogNodeRepresentation> workspaceRoot(Map<String, CatalogNodeRepresentation> nodesById);

    @Nullable
    @Override
    public CatalogNodeRepresentation buildWorkspaceTree(final Map<String, CatalogNodeRepresentation> nodesById) {
        // An empty root maps to null, which callers must handle.
        return workspaceRoot(nodesById).map(AbstractCatalogTreeWorkspaceBuilder::withoutHiddenItems).orElse(null);
    }

    @Nullable
    @Override
    public CatalogNodeRepresentation buildWorkspaceTreeHiddenItemsIncluded(
            final Map<String, CatalogNodeRepresentation> nodesById) {
        // Returns the node held in the map itself, not a copy, so changes made to it show up in
        // nodesById.
        return workspaceRoot(nodesById).orElse(null);
    }

    private static CatalogNodeRepresentation withoutHiddenItems(final CatalogNodeRepresentation node) {
        // Copies node by node from the root down and leaves the shared nodes untouched; a
        // scheduled events folder is dropped with everything below it, but the root itself is
        // never tested.
        final CatalogNodeRepresentation copy = CatalogNodeRepresentation.noChildrenCopy(node);
        node.getChildren().stream()
                .filter(child -> child.getFolderType() != NodeFolderType.SCHEDULED_EVENTS)
                .map(AbstractCatalogTreeWorkspaceBuilder::withoutHiddenItems)
                .forEach(copy::add);
        return copy;
    }
}
