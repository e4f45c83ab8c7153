/*
 * Enum of the three user roles carried by users and by role-change events.
 */
package com.quabevel.pro.user.api.representations;

/**
 * Roles from most to least privileged; RequiresPermissions lists the roles a method accepts.
 */
public enum UserRoleRepresentation {
  ADMIN,
  USER,
  CONSUMER
}
