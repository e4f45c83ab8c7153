/*
 * Builds error message text; the class holds only static helpers.
 */
package com.quabevel.pro.objectstore.connectioninfo.core;

public final class Messages {

    private Messages() {
    }

    public static String templateNotFound(String id) {
        return String.format("Template with id '%s' is not found", id);
    }
}
