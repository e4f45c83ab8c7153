/*
 * Tags a metadata read as serving the tree, a drop-down or indexing.
 */
package com.quabevel.pro.platform.commonapi;

/**
 * What a metadata read is for.
 */
public enum MetadataReaderCall {
    DB_TREE,
    DROPDOWN,
    INDEXING
}
