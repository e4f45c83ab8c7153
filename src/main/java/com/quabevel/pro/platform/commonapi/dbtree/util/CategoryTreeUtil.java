/*
 * Walks a category tree depth first in two ways. One collects every category that appears. The
 * other lists, for each number of dots, the chains of nested categories that a dotted SQL name
 * could stand for. Recursive helpers fill insertion-ordered collections, and both results are
 * returned as immutable copies of them.
 */
package com.quabevel.pro.platform.commonapi.dbtree.util;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.tree.TreeNodeView;
import com.quabevel.pro.platform.commonapi.tree.TreeView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Derived views of a platform's category tree.
 */
public final class CategoryTreeUtil {
    private CategoryTreeUtil() {
    }

    /**
     * Every node of every root, the roots included, goes in once. Set.copyOf does not keep the
     * traversal order.
     */
    public static Set<EntityCategory> getSupportedCategories(TreeView<EntityCategory, String> tree) {
        var categories = new LinkedHashSet<EntityCategory>();
        tree.roots().forEach(root -> collect(root, categories));
        return Set.copyOf(categories);
    }

    /**
     * For each number of dots in a SQL name, the category paths it may name: every chain of nested
     * categories below the root (the server) that has that many levels more than one.
     */
    public static Map<Integer, List<FqnPath>> getPathsByDotLevel(TreeView<EntityCategory, String> tree) {
        var pathsByDotLevel = new LinkedHashMap<Integer, List<FqnPath>>();
        // Paths start at the roots' children, so a root category (the server) never begins or
        // enters a path.
        for (TreeNodeView<EntityCategory, String> root : tree.roots()) {
            root.getChildren().forEach(child -> addPaths(child, new ArrayList<>(), pathsByDotLevel));
        }
        // Each level's list is frozen in the order its paths were first found. Map.copyOf keeps no
        // order among the levels.
        pathsByDotLevel.replaceAll((dots, paths) -> List.copyOf(paths));
        return Map.copyOf(pathsByDotLevel);
    }

    /**
     * Pre-order: a node's category is added before its children's categories, and a category met
     * again under another parent is kept once.
     */
    private static void collect(TreeNodeView<EntityCategory, String> node, Set<EntityCategory> categories) {
        categories.add(node.getValue());
        node.getChildren().forEach(child -> collect(child, categories));
    }

    private static void addPaths(TreeNodeView<EntityCategory, String> node, List<EntityCategory> ancestors,
            Map<Integer, List<FqnPath>> pathsByDotLevel) {
        // Each call works on a fresh copy, so siblings never see each other's categories in their
        // ancestor chain.
        var chain = new ArrayList<>(ancestors);
        chain.add(node.getValue());
        // Every chain ending at this node, from its parent alone up to the full chain from the top.
        for (int start = 0; start < chain.size(); start++) {
            // At TABLES under DATABASES > SCHEMAS: start 0 gives [DATABASES, SCHEMAS, TABLES] at
            // two dots, start 1 gives [SCHEMAS, TABLES] at one dot, and start 2 gives [TABLES] at
            // zero dots.
            var path = new FqnPath(List.copyOf(chain.subList(start, chain.size())));
            var paths = pathsByDotLevel.computeIfAbsent(path.categories().size() - 1, ignored -> new ArrayList<>());
            // A chain reached again under another parent is listed once. For example, [TABLES]
            // arises under every parent of TABLES. Equality compares the category lists.
            if (!paths.contains(path)) {
                paths.add(path);
            }
        }
        node.getChildren().forEach(child -> addPaths(child, chain, pathsByDotLevel));
    }
}
