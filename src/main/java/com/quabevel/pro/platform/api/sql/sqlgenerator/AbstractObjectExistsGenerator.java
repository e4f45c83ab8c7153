/*
 * Base for generators of existence-check queries about one object. Subclasses write the query
 * themselves and use the helpers here to compare a name column and to quote literals; the insert
 * generator shares the quoting helper.
 */
package com.quabevel.pro.platform.api.sql.sqlgenerator;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;

/** Base of the queries that return a row only when an object exists. */
public abstract class AbstractObjectExistsGenerator {
    protected final DbObjectFqn objectFqn;
    protected final SqlQuoterContainer sqlQuoterContainer;

    protected AbstractObjectExistsGenerator(DbObjectFqn objectFqn, SqlQuoterContainer sqlQuoterContainer) {
        this.objectFqn = objectFqn;
        this.sqlQuoterContainer = sqlQuoterContainer;
    }

    public abstract String generateExists();

    protected abstract char getQuoteChar();

    protected abstract char getEscapeChar();

    /**
     * Appends "column = 'name'" where the server's identifiers are case-sensitive and a
     * case-insensitive comparison elsewhere.
     */
    protected void appendColumnComparisonAccordingToIdentifierCaseSensitivity(StringBuilder sb, String unquotedName,
            String column) {
        String literal = toLiteral(unquotedName, getQuoteChar(), getEscapeChar());
        // Only CASE_SENSITIVE compares directly; any other setting lowers both sides, so Orders
        // against TABLE_NAME gives LOWER(TABLE_NAME) = LOWER('Orders').
        if (sqlQuoterContainer.getPlatformSqlQuoter().getCaseSensitivity() == CaseSensitivity.CASE_SENSITIVE) {
            sb.append(column).append(" = ").append(literal);
        } else {
            sb.append("LOWER(").append(column).append(") = LOWER(").append(literal).append(')');
        }
    }

    /** Quotes a string literal; an escape character other than the quote escapes itself too. */
    static String toLiteral(String value, char quoteChar, char escapeChar) {
        String quote = String.valueOf(quoteChar);
        String escape = String.valueOf(escapeChar);
        // Escapes are doubled before quotes are escaped, so the escapes added for quotes are not
        // doubled again: a\'b with quote ' and escape backslash becomes 'a\\\'b'.
        String escaped = escape.equals(quote) ? value : value.replace(escape, escape + escape);
        // When the escape equals the quote, this step simply doubles each quote.
        return quote + escaped.replace(quote, escape + quote) + quote;
    }
}
