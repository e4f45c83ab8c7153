package com.quabevel.pro.platform.commonapi.sql.sqlgenerator;

/**
 * A generated script; {@code executable} tells whether it can run as it is or is a template the
 * user completes first.
 */
public record ExecutableSqlScript(String sql, boolean executable) {
}
