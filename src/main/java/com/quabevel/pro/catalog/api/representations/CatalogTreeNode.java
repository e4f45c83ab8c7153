/*
 * Lets lookups run over any tree type through three accessors. fqnById uses a backtracking walk
 * that pushes a child's name before checking it and pops it when that branch fails.
 */
package com.quabevel.pro.catalog.api.representations;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/** A node of a catalog tree, addressed by id or by the names on the way down from a root. */
public interface CatalogTreeNode<T extends CatalogTreeNode<T>> {

    String getId();

    String getName();

    List<T> getChildren();

    /** The names from below root down to the node with this id, joined by '/'; empty when it is not below root. */
    static <T extends CatalogTreeNode<T>> Optional<String> fqnById(T root, String id) {
        Deque<String> names = new ArrayDeque<>();
        // The root's name is never added, so the root's own id gives empty, while root → a → b
        // with b's id gives "a/b".
        return pathTo(root, id, names) && !names.isEmpty()
                ? Optional.of(String.join("/", names))
                : Optional.empty();
    }

    private static <T extends CatalogTreeNode<T>> boolean pathTo(T node, String id, Deque<String> names) {
        for (T child : node.getChildren()) {
            names.addLast(child.getName());
            if (id.equals(child.getId()) || pathTo(child, id, names)) {
                return true;
            }
            names.removeLast();
        }
        return false;
    }
}
