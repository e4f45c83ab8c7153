/*
 * Immutable list of levels from the tree root to a node, compared by value, and used as the node's
 * identity across rebuilds. append returns a new path, and the category and kind queries look only
 * at the last level.
 */
package com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;

/**
 * Where a node sits in the database tree: the groups and objects from the root down to it. A node
 * keeps its id across refreshes because its tree path does not change.
 */
@EqualsAndHashCode
public final class TreePath {
    public final List<TreePathComponent> components;

    public TreePath(List<TreePathComponent> components) {
        // Copies the list, so later changes to the caller's list do not reach this path;
        // List.copyOf also rejects null components.
        this.components = List.copyOf(components);
    }

    public TreePath append(TreePathComponent component) {
        var appended = new ArrayList<>(components);
        appended.add(component);
        return new TreePath(appended);
    }

    public TreePath append(EntityCategory category) {
        return append(new TreePathComponent(category));
    }

    public boolean isEmpty() {
        return components.isEmpty();
    }

    public int size() {
        return components.size();
    }

    /**
     * The path of the first {@code length} levels.
     */
    public TreePath prefix(int length) {
        // Throws IndexOutOfBoundsException when length is negative or larger than size; for
        // example, prefix(2) of [Databases, db1, Tables] gives [Databases, db1].
        return new TreePath(components.subList(0, length));
    }

    /**
     * The category of the last level: the group's category, or the category of the object.
     */
    public Object getCategory() {
        // Null for an empty path.
        return components.isEmpty() ? null : components.getLast().getCategory();
    }

    /**
     * True when the path ends at a category group.
     */
    public boolean isCategory() {
        return !components.isEmpty() && !(components.getLast() instanceof TreePathFqnComponent);
    }

    public boolean isCategory(EntityCategory... categories) {
        // False for a label group whose category is not an EntityCategory.
        return isCategory() && getCategory() instanceof EntityCategory category && category.is(categories);
    }

    /**
     * True when the path ends at an object of one of the categories.
     */
    public boolean isObject(EntityCategory... categories) {
        // False for a group level, even one whose category matches.
        return !components.isEmpty() && components.getLast() instanceof TreePathFqnComponent component
                && component.getCategory().is(categories);
    }

    public boolean containsCategory(EntityCategory category) {
        // Compares by identity and checks every level, groups and objects alike.
        return components.stream().anyMatch(component -> component.getCategory() == category);
    }

    @Override
    public String toString() {
        return components.toString();
    }
}
