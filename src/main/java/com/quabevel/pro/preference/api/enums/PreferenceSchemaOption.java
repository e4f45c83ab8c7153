/*
 * PreferenceServiceImpl applies a session override only when a schema's options include
 * OVERRIDABLE_IN_TAB.
 */
package com.quabevel.pro.preference.api.enums;

/**
 * Whether an editor tab (a session) may override the stored value.
 */
public enum PreferenceSchemaOption {
    OVERRIDABLE_IN_TAB,
    NON_OVERRIDABLE_IN_TAB
}
