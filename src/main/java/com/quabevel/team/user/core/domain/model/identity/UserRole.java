/*
 * The three roles a user can be assigned.
 */
package com.quabevel.team.user.core.domain.model.identity;

public enum UserRole {
    ADMIN,
    USER,
    CONSUMER
}
