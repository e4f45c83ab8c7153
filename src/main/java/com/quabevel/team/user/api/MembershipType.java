package com.quabevel.team.user.api;

/**
 * MembershipSchemaRepresentation.type holds these names as strings, so renaming a constant breaks
 * parsing.
 */
public enum MembershipType {
    /**
     * It means that group record lists each user which has membership in it.
     */
    GROUP_LISTS_USERS,
    /**
     * It means that user record lists group names for which user has membership.
     */
    USER_LISTS_GROUPS
}
