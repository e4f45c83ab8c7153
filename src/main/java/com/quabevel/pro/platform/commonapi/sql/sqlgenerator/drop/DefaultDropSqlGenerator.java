/*
 * Formats a DROP statement from an object keyword and a path, inserting both exactly as given,
 * without quoting.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator.drop;

public final class DefaultDropSqlGenerator {
    private DefaultDropSqlGenerator() {
    }

    /** "TABLE" and "db.t" give "DROP TABLE db.t;". */
    public static String generateDrop(String objectKeyword, String sqlPath) {
        return "DROP %s %s;".formatted(objectKeyword, sqlPath);
    }
}
