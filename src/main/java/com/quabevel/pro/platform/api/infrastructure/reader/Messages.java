/*
 * Builds the error texts for reads of a category that a reader does not support; each text names
 * the category by its id.
 */
package com.quabevel.pro.platform.api.infrastructure.reader;

import com.quabevel.pro.platform.commonapi.model.EntityCategory;

public final class Messages {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Messages() {
    }

    public static String getUnsupportedCategoryOnReadingSingleObjectMessage(EntityCategory category) {
        return "Reading a single object of category %s is not supported".formatted(category.getId());
    }

    public static String getUnsupportedCategoryOnReadingObjectsInBatchMessage(EntityCategory category) {
        return "Reading objects of category %s in a batch is not supported".formatted(category.getId());
    }

    public static String getUnsupportedComponentCategoryMessage(EntityCategory category) {
        return "Reading components of category %s is not supported".formatted(category.getId());
    }
}
