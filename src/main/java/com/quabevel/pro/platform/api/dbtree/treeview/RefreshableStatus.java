/*
 * Two-valued flag for whether a tree node may be refreshed.
 */
package com.quabevel.pro.platform.api.dbtree.treeview;

public enum RefreshableStatus {
    REFRESHABLE,
    NOT_REFRESHABLE
}
