/*
 * Builds an INSERT ... SELECT statement that copies rows from one table into another, using names
 * as given and adding no quoting.
 */
package com.quabevel.pro.platform.api.sql.sqlgenerator;

import java.util.List;

public final class InsertIntoSelectFromSqlGeneratorUtil {
    private InsertIntoSelectFromSqlGeneratorUtil() {
    }

    /** Empty column lists leave the target list out and select every source column, matched by position. */
    public static String generateInsertIntoSelectFrom(String targetSqlPath, List<String> targetColumns,
            String sourceSqlPath, List<String> sourceColumns) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(targetSqlPath);
        if (!targetColumns.isEmpty()) {
            sb.append(" (").append(String.join(", ", targetColumns)).append(')');
        }
        // Target t with columns a and b and source s with an empty list give INSERT INTO t (a, b),
        // SELECT * and FROM s; on three lines.
        sb.append("\nSELECT ").append(sourceColumns.isEmpty() ? "*" : String.join(", ", sourceColumns));
        return sb.append("\nFROM ").append(sourceSqlPath).append(';').toString();
    }
}
