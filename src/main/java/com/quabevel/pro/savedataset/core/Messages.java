/*
 * Builds error text for an unknown session id; for example, id s1 gives "Save dataset session s1
 * is not found".
 */
package com.quabevel.pro.savedataset.core;

public final class Messages {

    private Messages() {
    }

    public static String getSessionNotFound(String sessionId) {
        return "Save dataset session %s is not found".formatted(sessionId);
    }
}
