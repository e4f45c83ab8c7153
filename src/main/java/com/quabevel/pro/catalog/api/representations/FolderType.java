/*
 * Plain enum whose constants match CatalogNodeRepresentation.NodeFolderType one for one.
 */
package com.quabevel.pro.catalog.api.representations;

/** The kinds of catalog folders. */
public enum FolderType {
    REGULAR,
    USER_HOME,
    SCHEDULED_EVENTS,
    PROJECT,
    PUBLISHED_PROJECT,
    PROJECT_DEPENDENCIES,
    PROJECT_ACTIONS
}
