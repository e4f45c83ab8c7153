/*
 * Holds an FQN, a tree supplier and a normalizer, and resolves the FQN by walking child names down
 * from a root. The no-argument findByFqnInRoot calls the supplier afresh on every call, while the
 * overload reuses a root the caller already holds.
 */
package com.quabevel.pro.catalog.api.representations;

import java.util.Optional;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Finds a node of a catalog tree by its FQN. The normalizer turns the FQN into a path of names
 * that starts with '/'; "/" is the root itself.
 */
public class CatalogTreeFinder<T extends CatalogTreeNode<T>> {
    private final String fqn;
    private final Supplier<T> tree;
    private final UnaryOperator<String> normalizer;

    public CatalogTreeFinder(String fqn, Supplier<T> tree, UnaryOperator<String> normalizer) {
        this.fqn = fqn;
        this.tree = tree;
        this.normalizer = normalizer;
    }

    public Optional<T> findByFqnInRoot() {
        return findByFqnInRoot(tree.get());
    }

    public Optional<T> findByFqnInRoot(T root) {
        T current = root;
        // Empty segments from leading, trailing or doubled slashes are skipped, so "/" returns the
        // root and "/a//b/" resolves like "/a/b".
        for (String name : normalizer.apply(fqn).split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            // Names match exactly and case-sensitively; among siblings with the same name, the
            // first in list order wins.
            Optional<T> child = current.getChildren().stream()
                    .filter(node -> name.equals(node.getName()))
                    .findFirst();
            if (child.isEmpty()) {
                return Optional.empty();
            }
            current = child.get();
        }
        return Optional.of(current);
    }

    /**
     * Pre-order and lazy: the node, then each child subtree in order, stopping at the first hit; a
     * null id throws NullPointerException.
     */
    public static <T extends CatalogTreeNode<T>> Optional<T> findById(T root, String id) {
        if (id.equals(root.getId())) {
            return Optional.of(root);
        }
        return root.getChildren().stream()
                .map(child -> findById(child, id))
                .flatMap(Optional::stream)
                .findFirst();
    }
}
