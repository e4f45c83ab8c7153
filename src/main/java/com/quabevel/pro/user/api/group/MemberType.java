/*
 * Single-constant enum; GroupMemberRepresentation and the membership event tag each member with
 * it.
 */
package com.quabevel.pro.user.api.group;

/** What a group member is; groups hold users. */
public enum MemberType {
  USER
}
