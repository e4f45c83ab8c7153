/*
 * Turns a name into a comparison key by trimming, removing surrounding double quotes and
 * upper-casing, e.g. ` "Id" ` becomes ID.
 */
package com.quabevel.pro.platform.teradata.core.identifier;

import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;

import java.util.Locale;

public final class TeradataIdentifierUtil {

    private TeradataIdentifierUtil() {
    }

    /**
     * Teradata compares names case-insensitively, quoted or not: "Id", id and ID are one name.
     */
    public static String normalizeTeradataIdentifierToCompare(String name) {
        return AbstractSqlQuoter.unquoteIdentifierIfQuoted(name.trim(), TeradataSqlQuoter.QUOTE).toUpperCase(Locale.ROOT);
    }
}
