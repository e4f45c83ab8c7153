/*
 * The two modes, which MetadataReaderDbObjectChangesNotifier keeps and returns from its getMode.
 */
package com.quabevel.pro.platform.commonapi;

/**
 * Whether a metadata reader serves a user request directly or a background indexing task.
 */
public enum MetadataReaderMode {
    DIRECT,
    BACKGROUND
}
