/*
 * Builds the error text shown when query abort is unusable, appending the preparation failure's
 * message.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

public final class Messages {

    private Messages() {
    }

    public static String getAbortNotAvailableMessage(String preparationFailure) {
        return "Query abort is not available because its preparation on the connection failed: " + preparationFailure;
    }
}
