/*
 * Decides whether values are stored under the system user id or under the current user's id.
 */
package com.quabevel.pro.preference.api.enums;

/**
 * SYSTEM values are one per installation; USER values are kept per user.
 */
public enum PreferenceScope {
    SYSTEM,
    USER
}
