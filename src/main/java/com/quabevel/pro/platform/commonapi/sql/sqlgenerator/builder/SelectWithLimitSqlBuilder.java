/*
 * Builds a SELECT text for a table or view that is capped at a fixed number of rows, with DISTINCT
 * as an option. Each piece is appended to one StringBuilder in a fixed order: SELECT, DISTINCT,
 * columns, FROM, LIMIT, and then finish.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder;

import java.util.List;

import javax.annotation.Nullable;

/** SELECT of the first rows of a table or view; no columns select all of them. */
public final class SelectWithLimitSqlBuilder {
    /**
     * The cap written into the LIMIT clause of every generated query. It is package-visible, so
     * other builders in this package can reuse it.
     */
    static final int ROW_LIMIT = 1000;

    private SelectWithLimitSqlBuilder() {
    }

    public static String generateSql(String tableOrView, List<String> columns, @Nullable Character alias) {
        return generate(tableOrView, columns, alias, false);
    }

    public static String generateSqlWithDistinct(String tableOrView, List<String> columns, @Nullable Character alias) {
        return generate(tableOrView, columns, alias, true);
    }

    private static String generate(String tableOrView, List<String> columns, @Nullable Character alias,
            boolean distinct) {
        StringBuilder sb = new StringBuilder();
        SelectSqlBuilder.appendSelect(sb);
        // DISTINCT has to come right after SELECT and before the column list, so it is appended
        // ahead of the columns.
        if (distinct) {
            SelectSqlBuilder.appendDistinct(sb);
        }
        SelectSqlBuilder.appendColumnsOrAll(sb, columns, alias);
        SelectSqlBuilder.appendFrom(sb, tableOrView, alias);
        appendLimit(sb);
        SelectSqlBuilder.finish(sb);
        return sb.toString();
    }

    /**
     * Puts the limit on its own line after the FROM part. generate calls this before finish, so
     * the limit comes before whatever finish adds.
     */
    static void appendLimit(StringBuilder sb) {
        sb.append("\nLIMIT ").append(ROW_LIMIT);
    }
}
