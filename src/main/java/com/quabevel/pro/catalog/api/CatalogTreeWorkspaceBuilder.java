/*
 * Selects the builder for a workspace with canHandle, then builds that workspace's tree from the
 * shared id-to-node map, with or without hidden items.
 */
package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;

import java.util.Map;

/** Builds the tree of one workspace out of the linked nodes of the whole catalog, keyed by id. */
public interface CatalogTreeWorkspaceBuilder {

    boolean canHandle(CatalogTreeWorkspace workspace);

    CatalogNodeRepresentation buildWorkspaceTree(Map<String, CatalogNodeRepresentation> nodesById);

    /**
     * Same as buildWorkspaceTree, except that hidden items stay in the tree.
     */
    CatalogNodeRepresentation buildWorkspaceTreeHiddenItemsIncluded(Map<String, CatalogNodeRepresentation> nodesById);
}
