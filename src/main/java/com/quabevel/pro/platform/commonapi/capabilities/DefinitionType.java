/*
 * Values that split PlatformDateTimeTerm and PlatformDateTimeExample records into date use and
 * timestamp use.
 */
package com.quabevel.pro.platform.commonapi.capabilities;

/**
 * Whether a date-time term or format is for dates or for timestamps.
 */
public enum DefinitionType {
    DATE,
    TIMESTAMP
}
