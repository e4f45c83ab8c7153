/*
 * The five SSL modes a MySQL connection can be configured with.
 */
package com.quabevel.pro.platform.mysql.core.connection.info;

public enum MySqlSslMode {
    DISABLED,
    PREFERRED,
    REQUIRED,
    VERIFY_CA,
    VERIFY_IDENTITY
}
