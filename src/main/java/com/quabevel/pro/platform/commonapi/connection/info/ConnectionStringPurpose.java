/*
 * getConnectionStrings requests CLIPBOARD strings to build its full, display-ready URLs.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

/**
 * Whether a connection string is used to connect or shown to the user.
 */
public enum ConnectionStringPurpose {
    CONNECTION,
    CLIPBOARD
}
