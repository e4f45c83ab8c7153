/*
 * Wraps a category and a name as one level to index, and renders a whole path as a dotted name.
 */
package com.quabevel.pro.platform.commonapi.indexing;

import com.quabevel.pro.platform.commonapi.util.CategoryAndName;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One level of a path whose objects are to be indexed, for example the database to index.
 */
public record EntityToIndex(CategoryAndName entity) {

    /**
     * Names are joined as they are, with no quoting: database sales and schema public give
     * "sales.public", and an empty path gives "".
     */
    public static String toString(List<EntityToIndex> path) {
        return path.stream()
                .map(entityToIndex -> entityToIndex.entity().getName())
                .collect(Collectors.joining("."));
    }
}
