/*
 * Static helpers that append SELECT clauses to a shared StringBuilder. generate, InsertSqlBuilder
 * and the duplicates builder call them in clause order and end with finish. Each clause starts a
 * new line, each column sits on its own indented line, and commas end every line but the last. An
 * optional one-letter alias qualifies column names and follows the table name in FROM.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder;

import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.SqlKind;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * Appends the parts of a SELECT statement, one clause a line and one column a line. A null alias
 * leaves names unqualified.
 */
public final class SelectSqlBuilder {
    /**
     * A newline followed by four spaces, so every item begins on a fresh indented line.
     */
    static final String INDENT = "\n    ";
    private static final char DEFAULT_ALIAS = 't';

    private SelectSqlBuilder() {
    }

    public static String generate(String tableOrView, SqlKind kind, Function<SqlKind, List<String>> columnsSupplier) {
        StringBuilder sb = new StringBuilder();
        appendSelect(sb);
        // generate passes a null alias, so names stay unqualified. Example: generate for
        // "db.orders" with no columns gives "SELECT", an indented "*", "FROM db.orders" and then
        // ";".
        appendColumnsOrAll(sb, columnsSupplier.apply(kind), null);
        appendFrom(sb, tableOrView);
        finish(sb);
        return sb.toString();
    }

    public static void appendSelect(StringBuilder sb) {
        sb.append("SELECT");
    }

    public static void appendDistinct(StringBuilder sb) {
        sb.append(" DISTINCT");
    }

    /** The first letter of the object's own name, lower-cased; "t" when it has none. */
    public static Character getAlias(String tableOrView) {
        // Only the text after the last dot is used, and without a dot lastIndexOf gives -1, so the
        // whole text is kept. Example: "sales.Orders" gives 'o', "\"1x\"" gives 'x', and "123"
        // gives 't'.
        String name = tableOrView.substring(tableOrView.lastIndexOf('.') + 1);
        return name.chars()
                .filter(Character::isLetter)
                .mapToObj(c -> Character.toLowerCase((char) c))
                .findFirst()
                .orElse(DEFAULT_ALIAS);
    }

    public static void appendAll(StringBuilder sb, @Nullable Character alias) {
        sb.append(INDENT).append(qualify("*", alias));
    }

    public static void appendChildren(StringBuilder sb, List<String> columns) {
        appendChildren(sb, columns, null);
    }

    public static void appendChildren(StringBuilder sb, List<String> columns, @Nullable Character alias) {
        for (int i = 0; i < columns.size(); i++) {
            // A comma is added before every item except the first, so no trailing comma appears,
            // and an empty list appends nothing. Example: columns a and b with alias t give "t.a,"
            // and "t.b" on indented lines.
            sb.append(i == 0 ? "" : ",").append(INDENT).append(qualify(columns.get(i), alias));
        }
    }

    public static void appendFrom(StringBuilder sb, String tableOrView) {
        appendFrom(sb, tableOrView, null);
    }

    public static void appendFrom(StringBuilder sb, String tableOrView, @Nullable Character alias) {
        sb.append("\nFROM ").append(tableOrView);
        // The alias follows the table after a space, matching the prefix that qualify puts on
        // column names.
        if (alias != null) {
            sb.append(' ').append(alias);
        }
    }

    /** Opens the WHERE clause; the caller appends the first condition on the indented line. */
    public static void appendWhere(StringBuilder sb) {
        sb.append("\nWHERE").append(INDENT);
    }

    /**
     * Appends everything after SELECT of a query that lists the rows whose columns occur more than
     * once, with their count.
     */
    public static void appendFindDuplicatesScriptBody(String tableOrView, SqlKind kind,
            Function<SqlKind, List<String>> columnsSupplier, @Nullable Character alias, StringBuilder sb) {
        // The supplier is called once, and the same list fills both the select list and GROUP BY,
        // so the two always match. Example: columns a and b with alias t give t.a, t.b, COUNT(*)
        // AS duplicates_count FROM the table aliased t, GROUP BY t.a, t.b, HAVING COUNT(*) > 1.
        List<String> columns = columnsSupplier.apply(kind);
        appendChildren(sb, columns, alias);
        sb.append(',').append(INDENT).append("COUNT(*) AS duplicates_count");
        appendFrom(sb, tableOrView, alias);
        sb.append("\nGROUP BY");
        appendChildren(sb, columns, alias);
        sb.append("\nHAVING COUNT(*) > 1");
    }

    public static void finish(StringBuilder sb) {
        sb.append(';');
    }

    static void appendColumnsOrAll(StringBuilder sb, List<String> columns, @Nullable Character alias) {
        // An empty column list selects * instead, written as t.* when an alias t is given.
        if (columns.isEmpty()) {
            appendAll(sb, alias);
        } else {
            appendChildren(sb, columns, alias);
        }
    }

    static String qualify(String name, @Nullable Character alias) {
        // Example: the name id with alias o gives "o.id", and with a null alias the name stays as
        // it is.
        return alias == null ? name : alias + "." + name;
    }
}
