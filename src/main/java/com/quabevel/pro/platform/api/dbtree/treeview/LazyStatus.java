/*
 * Two states for a tree node's children: still to be loaded, or already loaded.
 */
package com.quabevel.pro.platform.api.dbtree.treeview;

public enum LazyStatus {
    // The children are loaded when the node is expanded.
    LAZY,
    LOADED
}
