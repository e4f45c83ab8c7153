/*
 * Produces an UPDATE template for a table. It has one "column = ?" assignment for each given
 * column and a WHERE placeholder, so every value is left for the user to fill in.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder;

import java.util.List;

import javax.annotation.Nullable;

/** UPDATE template with ? placeholders for the values and the condition. */
public final class UpdateSqlBuilder {
    private UpdateSqlBuilder() {
    }

    public static String generate(String table, List<String> columns, @Nullable Character alias) {
        StringBuilder sb = new StringBuilder("UPDATE ").append(table);
        // The alias follows the table name only when one is given. The same alias is passed on
        // with the assignments.
        if (alias != null) {
            sb.append(' ').append(alias);
        }
        sb.append("\nSET");
        SelectSqlBuilder.appendChildren(sb, columns.stream().map(column -> column + " = ?").toList(), alias);
        // The condition is left to the user, so that the template never updates every row as it is.
        return sb.append("\nWHERE ?;").toString();
    }
}
