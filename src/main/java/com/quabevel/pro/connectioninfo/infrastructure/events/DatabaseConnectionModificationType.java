/*
 * Names the kind of change; ModifiedConnectionProcessor only writes it to the debug log.
 */
package com.quabevel.pro.connectioninfo.infrastructure.events;

/**
 * How a stored connection came to change.
 */
public enum DatabaseConnectionModificationType {
    UPDATE_DATABASE_CONNECTION,
    IMPORT_DATABASE_CONNECTION,
    UPDATE_DATABASE_TEMPLATE,
    UPDATE_DATABASE_TEMPLATE_CONNECTION
}
