/*
 * The kinds of subject a grant can be made to.
 */
package com.quabevel.pro.permission.api.enums;

/** Who a permission is granted to: one user, the members of a group, or everyone. */
public enum SubjectType {
    USER,
    GROUP,
    ALL
}
