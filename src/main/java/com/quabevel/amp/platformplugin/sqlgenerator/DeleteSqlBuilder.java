/*
 * Builds a DELETE statement template for one table, with an optional one-letter alias.
 */
package com.quabevel.amp.platformplugin.sqlgenerator;

import javax.annotation.Nullable;

/** DELETE template with a ? placeholder for the condition. */
public final class DeleteSqlBuilder {
    private DeleteSqlBuilder() {
    }

    /**
     * For table orders and alias 'o' this gives "DELETE FROM orders o", a newline, then "WHERE
     * ?;".
     */
    public static String generate(String table, @Nullable Character alias) {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(table);
        // Without an alias, no space follows the table name.
        if (alias != null) {
            sb.append(' ').append(alias);
        }
        // The condition is left to the user, so that the template never deletes every row as it is.
        return sb.append("\nWHERE ?;").toString();
    }
}
