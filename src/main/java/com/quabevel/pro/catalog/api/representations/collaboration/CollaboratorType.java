/*
 * Plain enum; CollaboratorKey pairs it with an id, which is absent only for ALL.
 */
package com.quabevel.pro.catalog.api.representations.collaboration;

/** Who a catalog item is shared with: one user, a group, or everyone. */
public enum CollaboratorType {
    USER,
    GROUP,
    ALL
}
