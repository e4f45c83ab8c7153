/*
 * Builds the error texts used when the tree holds no group, or no object, of a given category.
 */
package com.quabevel.pro.platform.api.dbtree;

public final class Messages {
    private Messages() {
    }

    public static String getUnsupportedObjectCategoryMessage(Object category) {
        return "The tree has no group of category %s".formatted(category);
    }

    public static String getUnsupportedObjectMessage(Object category) {
        return "The tree has no object of category %s".formatted(category);
    }
}
