/*
 * Builds an INSERT template with the column list and one ? placeholder per column, using
 * SelectSqlBuilder's one-item-a-line layout. Example: table t with columns a and b gives "INSERT
 * INTO t (", then a and b on indented lines, ")", then "VALUES (" with two ? lines, and finally
 * ");".
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.builder;

import java.util.Collections;
import java.util.List;

/** INSERT template with a ? placeholder for each column's value. */
public final class InsertSqlBuilder {
    private InsertSqlBuilder() {
    }

    public static String generate(String table, List<String> columns) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(table).append(" (");
        SelectSqlBuilder.appendChildren(sb, columns);
        sb.append("\n)\nVALUES (");
        SelectSqlBuilder.appendChildren(sb, Collections.nCopies(columns.size(), "?"));
        return sb.append("\n);").toString();
    }
}
