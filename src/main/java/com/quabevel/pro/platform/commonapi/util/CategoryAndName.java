/*
 * An immutable pair of category and name; Lombok @Value gives getters, equals and hashCode. A
 * helper joins a path of such pairs into readable text.
 */
package com.quabevel.pro.platform.commonapi.util;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Value;

/**
 * An object named within its category, for example the database "sales".
 */
@Value
public class CategoryAndName {
    EntityCategory category;
    String name;

    /**
     * For example "Database sales, Schema public".
     */
    public static String toString(List<CategoryAndName> path) {
        // An empty path gives an empty string.
        return path.stream()
                .map(entity -> entity.getCategory().getName() + " " + entity.getName())
                .collect(Collectors.joining(", "));
    }
}
