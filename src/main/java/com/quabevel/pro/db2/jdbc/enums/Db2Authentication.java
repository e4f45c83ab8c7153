/*
 * Only one login method exists, so STANDARD is always reported.
 */
package com.quabevel.pro.db2.jdbc.enums;

/**
 * How a Db2 connection logs in; its name is reported as the tracking authentication method.
 */
public enum Db2Authentication {
    STANDARD
}
