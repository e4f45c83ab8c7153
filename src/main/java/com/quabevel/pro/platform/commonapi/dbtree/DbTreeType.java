/*
 * Distinguishes the two kinds of database tree.
 */
package com.quabevel.pro.platform.commonapi.dbtree;

/**
 * The database browser tree, or the navigator tree a connection is picked from.
 */
public enum DbTreeType {
    BROWSER,
    NAVIGATOR
}
