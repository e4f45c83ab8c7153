/*
 * Tells whether importing a package creates a connection or updates one that exists.
 */
package com.quabevel.pro.importexport.api.representation;

/**
 * What importing a package does to one connection.
 */
public enum ChangeType {
    CREATE,
    UPDATE
}
