package com.quabevel.pro.platform.mysql.core.sql;

/**
 * The sql_mode flags the plug-in acts on; other flags of a session's mode are ignored.
 */
public enum MySqlSqlMode {
    // Includes ANSI_QUOTES.
    ANSI,
    // Double quotes quote identifiers instead of strings.
    ANSI_QUOTES,
    // Backslash is an ordinary character in string literals.
    NO_BACKSLASH_ESCAPES
}
