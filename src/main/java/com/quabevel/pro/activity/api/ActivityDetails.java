package com.quabevel.pro.activity.api;

/**
 * Type-specific data of an activity; implementations name themselves with @SubtypeIdentifier.
 */
public interface ActivityDetails {
}
