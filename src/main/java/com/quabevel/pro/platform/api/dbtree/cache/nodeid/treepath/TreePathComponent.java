/*
 * One group level of a tree path. Lombok equality by category makes two paths with the same levels
 * equal.
 */
package com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath;

import lombok.EqualsAndHashCode;

/**
 * A level of a tree path that is a category group, such as the Tables group of a database. The
 * category is an entity category, or a label for groups that are not one.
 */
@EqualsAndHashCode
public class TreePathComponent {
    private final Object category;

    public TreePathComponent(Object category) {
        this.category = category;
    }

    public Object getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "[" + category + "]";
    }
}
