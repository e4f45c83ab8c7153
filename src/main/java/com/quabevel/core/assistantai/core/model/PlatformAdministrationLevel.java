/*
 * Names the two levels at which a platform can be configured.
 */
package com.quabevel.core.assistantai.core.model;

/** Who may configure a platform: an admin for everyone (system preferences), or each user. */
public enum PlatformAdministrationLevel {
    ADMIN,
    USER
}
