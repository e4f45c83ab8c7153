/*
 * Builds user-facing error texts for template lookups and name clashes by inserting the id or name
 * into a fixed sentence.
 */
package com.quabevel.pro.connectioninfo.core;

public final class Messages {

    private Messages() {
    }

    public static String templateNotFound(String id) {
        // For example, templateNotFound("t1") gives "Template 't1' is not found".
        return "Template '%s' is not found".formatted(id);
    }

    public static String templateConnectionNotFound(String id) {
        return "Template connection '%s' is not found".formatted(id);
    }

    public static String templateAlreadyExists(String name) {
        return "Template '%s' already exists".formatted(name);
    }
}
