/*
 * Builds DbObjectName values from two sources. Text read from the database is already in stored
 * form and only gets quoted. Text a user typed is first brought to stored form and then goes the
 * same way. The result-row readers look up a column by name and feed its value into the database
 * path, either allowing null or throwing on it.
 */
package com.quabevel.pro.platform.commonapi.identifier;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet.ProviderResultRow;

import java.util.Locale;

import javax.annotation.Nullable;

public final class DbObjectNameUtil {

    private DbObjectNameUtil() {
    }

    /**
     * A name as the database returned it (unquoted), quoted for SQL when it needs to be.
     */
    public static DbObjectName readDbObjectName(String unquotedName, SqlQuoter quoter) {
        // The quoter decides whether the SQL form gets quotes; the stored form stays exactly as
        // given.
        return new DbObjectName(quoter.quoteIdentifier(unquotedName), unquotedName);
    }

    @Nullable
    public static DbObjectName readDbObjectNameOrNull(ProviderResultRow row, String column, SqlQuoter quoter) {
        Object value = row.getByName(column);
        // Any non-null value is read through toString, so a column that is not a string still
        // yields a name.
        return value == null ? null : readDbObjectName(value.toString(), quoter);
    }

    public static DbObjectName readDbObjectNameOrThrow(ProviderResultRow row, String column, SqlQuoter quoter) {
        DbObjectName name = readDbObjectNameOrNull(row, column, quoter);
        if (name == null) {
            // The message names the column that held null.
            throw new QuabevelRuntimeException("Column %s is null".formatted(column));
        }
        return name;
    }

    /**
     * A name as a user typed it: quoted text keeps its case, unquoted text gets the case the database stores
     * unquoted names in.
     */
    public static DbObjectName fromUserInput(String text, SqlQuoter quoter) {
        if (quoter.isIdentifierQuoted(text)) {
            // The typed text, quotes included, stays the SQL form; only the stored form loses the
            // quotes.
            return new DbObjectName(text, quoter.unquoteIdentifierIfQuoted(text));
        }
        // On an UPPER_CASE database "orders" becomes "ORDERS", and on a LOWER_CASE one "Orders"
        // becomes "orders". Case-sensitive and case-insensitive databases keep the text.
        // Locale.ROOT keeps the folding independent of the default locale.
        String unquoted = quoter.getCaseSensitivity() == CaseSensitivity.UPPER_CASE ? text.toUpperCase(Locale.ROOT)
                : quoter.getCaseSensitivity() == CaseSensitivity.LOWER_CASE ? text.toLowerCase(Locale.ROOT) : text;
        // The folded text goes through quoting again, so a name that still needs quotes after
        // folding gets them.
        return readDbObjectName(unquoted, quoter);
    }
}
