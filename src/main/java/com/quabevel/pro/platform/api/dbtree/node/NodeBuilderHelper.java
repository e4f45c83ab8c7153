/*
 * Turns a list of categories into lazy counted groups under one parent path, reading all counts in
 * a single supplier call.
 */
package com.quabevel.pro.platform.api.dbtree.node;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;

public final class NodeBuilderHelper {
    private NodeBuilderHelper() {
    }

    /**
     * Lazy groups of the given categories under {@code parentTreePath}, with the counts the supplier
     * reads; when the counts cannot be read the groups show no count.
     */
    public static List<NodeBuilder> getLazyCategoryBuilders(List<EntityCategory> categories,
            Supplier<Map<EntityCategory, Integer>> countSupplier, TreePath parentTreePath, Logger log) {
        Map<EntityCategory, Integer> counts;
        try {
            counts = countSupplier.get();
        } catch (RuntimeException e) {
            log.warn("Failed to count the objects under {}", parentTreePath, e);
            counts = Map.of();
        }
        // Copied to an effectively final local so the lambda can capture it.
        Map<EntityCategory, Integer> finalCounts = counts;
        // The groups keep the order of categories; a category missing from the map gets a null
        // count, the same as a failed read.
        return categories.stream()
                .<NodeBuilder>map(category -> GroupNode.lazyWithCount(category, finalCounts.get(category),
                        parentTreePath.append(category)))
                .toList();
    }
}
