/*
 * Builds error texts by joining ids with a comma and a space: a and b give "Unknown users with
 * ids: a, b".
 */
package com.quabevel.pro.catalog.core.service;

import java.util.Collection;

/** Texts of catalog errors that name several items. */
public final class CatalogErrorMessage {

    private CatalogErrorMessage() {
    }

    public static String unknownUsersWithIds(Collection<String> ids) {
        return "Unknown users with ids: " + String.join(", ", ids);
    }

    public static String unknownGroupsWithIds(Collection<String> ids) {
        return "Unknown groups with ids: " + String.join(", ", ids);
    }
}
