/*
 * Callers choose the compression applied to uploaded or moved content.
 */
package com.quabevel.pro.externalfs.api;

/**
 * How content is compressed on its way into a store.
 */
public enum Compression {
    NONE,
    GZIP
}
