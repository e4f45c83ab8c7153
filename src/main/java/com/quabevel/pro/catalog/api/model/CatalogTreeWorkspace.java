/*
 * Four plain constants with no fields or methods, compared by identity.
 */
package com.quabevel.pro.catalog.api.model;

/** The parts of the catalog a user browses separately. */
public enum CatalogTreeWorkspace {
    PERSONAL,
    SHARED,
    PROJECT_HUB,
    LEGACY
}
