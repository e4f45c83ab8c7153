/*
 * Tells files apart from folders in listings and metadata.
 */
package com.quabevel.pro.externalfs.api;

public enum ExternalFileSystemObjectType {
    FILE,
    FOLDER
}
