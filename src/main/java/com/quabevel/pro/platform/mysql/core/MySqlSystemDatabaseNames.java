/*
 * Decides whether a database name, given as a DbObjectName or a raw string, is one of the listed
 * MySQL system databases; a null name is never one.
 */
package com.quabevel.pro.platform.mysql.core;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;

import java.util.Locale;
import java.util.Set;

/**
 * Identifies MySQL's bundled system databases. Matching is case-insensitive: the unquoted name is
 * lowercased before comparing.
 */
public final class MySqlSystemDatabaseNames {
    /**
     * All entries are lowercase, so a lowered name can be checked directly.
     */
    private static final Set<String> LOWER_CASED_NAMES = Set.of("information_schema", "mysql", "ndbinfo",
            "performance_schema", "sys");

    private MySqlSystemDatabaseNames() {
    }

    public static boolean isSystemDatabase(DbObjectName databaseName) {
        // Locale.ENGLISH keeps the lowercasing independent of the default locale.
        return databaseName != null && LOWER_CASED_NAMES.contains(
                databaseName.getUnquotedName().toLowerCase(Locale.ENGLISH));
    }

    public static boolean isSystemDatabase(String databaseName) {
        // Quotes are removed before lowercasing.
        return databaseName != null && LOWER_CASED_NAMES.contains(
                MySqlSqlQuoter.unquoteMySqlIdentifierIfQuoted(databaseName).toLowerCase(Locale.ENGLISH));
    }
}
