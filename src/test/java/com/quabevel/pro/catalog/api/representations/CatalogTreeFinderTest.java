/*
 * Builds a small catalog tree, root then sales then report, and checks lookups in both directions.
 * CatalogTreeFinder takes a path, maps it with the given function into a root-relative path, and
 * walks the tree from the supplied root. findById and fqnById go from an id to the node or to its
 * path below a starting node.
 */
package com.quabevel.pro.catalog.api.representations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeEntityType;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation.NodeFolderType;

import java.util.ArrayList;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class CatalogTreeFinderTest {

    @Test
    void findsNodesByPathAndPathsById() {
        CatalogNodeRepresentation root = CatalogNodeRepresentation.newRootFolderNode();
        CatalogNodeRepresentation sales = folder("sales-id", root, "sales");
        CatalogNodeRepresentation report = folder("report-id", sales, "report");

        // The mapping function strips "@Shared", so "@Shared/sales/report" is looked up as
        // "/sales/report" and resolves to the report node.
        var finder = new CatalogTreeFinder<>("@Shared/sales/report", () -> root, fqn -> fqn.replace("@Shared", ""));

        assertEquals(Optional.of(report), finder.findByFqnInRoot());
        // "/" resolves to the root itself, and a path with any missing segment gives empty.
        assertEquals(Optional.of(root), new CatalogTreeFinder<>("/", () -> root, fqn -> fqn).findByFqnInRoot());
        assertTrue(new CatalogTreeFinder<>("/sales/missing", () -> root, fqn -> fqn).findByFqnInRoot().isEmpty());
        assertEquals(Optional.of(sales), CatalogTreeFinder.findById(root, "sales-id"));
        // The path is relative to the starting node, with no leading slash and without the start
        // node's own name. An id equal to the start node's own id therefore gives empty.
        assertEquals(Optional.of("sales/report"), CatalogTreeNode.fqnById(root, "report-id"));
        assertEquals(Optional.of("report"), CatalogTreeNode.fqnById(sales, "report-id"));
        assertTrue(CatalogTreeNode.fqnById(sales, "sales-id").isEmpty());
    }

    private static CatalogNodeRepresentation folder(String id, CatalogNodeRepresentation parent, String name) {
        // Each folder records its parent's id and is added to the parent's children, so the tree
        // is linked both ways.
        CatalogNodeRepresentation node = new CatalogNodeRepresentation(id, parent.getId(), name, NodeEntityType.FOLDER,
                null, NodeFolderType.REGULAR, "u1", new ArrayList<>(), 1);
        parent.add(node);
        return node;
    }
}
