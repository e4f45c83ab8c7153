/*
 * Formats user-facing errors that quote the id or name given, for example: Connection 'x' is not
 * found.
 */
package com.quabevel.pro.common.connectioninfo.core;

public final class Messages {

    private Messages() {
    }

    public static String connectionNotFound(String id) {
        return "Connection '%s' is not found".formatted(id);
    }

    public static String connectionAlreadyExists(String name) {
        return "Connection '%s' already exists".formatted(name);
    }
}
