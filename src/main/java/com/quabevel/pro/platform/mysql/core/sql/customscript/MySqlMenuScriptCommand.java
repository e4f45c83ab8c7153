/*
 * The menu actions that MySqlCustomMenuScriptGenerator recognizes, matched from command codes by
 * prefix.
 */
package com.quabevel.pro.platform.mysql.core.sql.customscript;

import java.util.Optional;

public enum MySqlMenuScriptCommand {
    DROP,
    RENAME;

    /**
     * Matching is by prefix, so any code that extends either prefix matches. An unmatched code
     * gives an empty Optional, and a null code throws.
     */
    public static Optional<MySqlMenuScriptCommand> of(String code) {
        if (code.startsWith("db-browser.tree.rename")) {
            return Optional.of(RENAME);
        }
        if (code.startsWith("db-browser.tree.drop")) {
            return Optional.of(DROP);
        }
        return Optional.empty();
    }
}
