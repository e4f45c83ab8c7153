/*
 * The constants are declared from closest to loosest match, so ordinal order follows accuracy.
 */
package com.quabevel.core.assistantai.api;

/** How closely a suggested catalog item matches what the user asked about. */
public enum AccuracyLevel {
    HIGH,
    MEDIUM,
    LOW
}
