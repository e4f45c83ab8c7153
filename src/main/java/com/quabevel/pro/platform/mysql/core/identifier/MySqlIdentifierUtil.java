/*
 * Produces a comparison key for MySQL identifiers: a null or blank name gives an empty string, and
 * otherwise the quoter strips any quotes and lower-cases the name unless it is case-sensitive.
 */
package com.quabevel.pro.platform.mysql.core.identifier;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;

import java.util.Locale;

public final class MySqlIdentifierUtil {

    private MySqlIdentifierUtil() {}

    public static String normalizeMySqlIdentifierToCompare(DbObjectName name, SqlQuoter quoter) {
        return name == null ? "" : normalizeMySqlIdentifierToCompare(name.getName(), quoter);
    }

    public static String normalizeMySqlIdentifierToCompare(String name, SqlQuoter quoter) {
        if (CommonStringUtils.isBlank(name)) {
            return "";
        }

        // Example: with a quoter that is not case-sensitive, a backtick-quoted Orders compares as
        // "orders".
        String unquotedName = quoter.unquoteIdentifierIfQuoted(name);
        // Unless the quoter is case-sensitive, compare names in lower case
        return quoter.getCaseSensitivity() == CaseSensitivity.CASE_SENSITIVE ? unquotedName : unquotedName.toLowerCase(Locale.ENGLISH);
    }
}
