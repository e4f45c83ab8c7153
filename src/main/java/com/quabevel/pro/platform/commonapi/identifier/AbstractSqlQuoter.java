/*
 * Decides whether an SQL identifier needs quoting, wraps and escapes names with a quote string,
 * and strips that quoting again. The case rules for unquoted and quoted identifiers are either
 * passed straight to the second constructor or read from JDBC DatabaseMetaData by the first. The
 * first constructor's setup call also fixes the quote string and its escaped form, which is the
 * quote string doubled. isIdentifierNeedsQuoting combines the keyword provider's reserved-word
 * check with isRegularIdentifierCharacter. That method leaves any non-letter other than a digit to
 * the subclass's isExtraRegularIdentifier.
 */
package com.quabevel.pro.platform.commonapi.identifier;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.stream.Stream;

public abstract class AbstractSqlQuoter implements SqlQuoter {

    /**
     * A quoted name needs an opening and a closing quote, so with a one-character quote a lone
     * quote character is not treated as quoted.
     */
    private static final int WRAPPING_QUOTES_COUNT = 2;

    private final SqlKeywordProvider keywordProvider;
    /**
     * These fields are not final because setup assigns them through helper methods after
     * construction begins.
     */
    private CaseSensitivity caseSensitivity;
    private CaseSensitivity quotedCaseSensitivity;
    private String quoteString;
    private String escapedQuoteString;

    /**
     * Sets up quoter according to the Metadata from the given DataProvider.
     * @param dataProvider instance which Metadata contains relevant information
     * @param quoteString string used to quote identifiers
     * @param keywordProvider use it later for reserved words lookup
     */
    public AbstractSqlQuoter(
        final DataProvider dataProvider,
        final String quoteString,
        final SqlKeywordProvider keywordProvider) {
        // A SQLException from reading metadata is rethrown as an unchecked
        // QuabevelRuntimeException.
        try {
            setup(dataProvider.getMetadata(), quoteString);
            this.keywordProvider = keywordProvider;
        } catch (final SQLException e) {
            throw new QuabevelRuntimeException(e.getMessage(), e);
        }
    }

    public AbstractSqlQuoter(
        final CaseSensitivity caseSensitivity,
        final CaseSensitivity quotedCaseSensitivity,
        final String quoteString,
        final SqlKeywordProvider keywordProvider) {
        this.caseSensitivity = caseSensitivity;
        this.quotedCaseSensitivity = quotedCaseSensitivity;
        this.keywordProvider  = keywordProvider;
        setQuoteString(quoteString);
    }

    /**
     * Letters pass only if they are ASCII letters allowed by the unquoted case rule, so non-ASCII
     * letters always force quoting. Under UPPER_CASE, for example, 'a' fails and "abc" needs
     * quoting. Digits are accepted only after the first character.
     */
    @Override
    public boolean isRegularIdentifierCharacter(final char character, final boolean isFirst) {
        if (Character.isLetter(character)) {
            // The switch expression has no default, so every CaseSensitivity constant must be
            // listed here.
            return switch (caseSensitivity) {
                case CaseSensitivity.CASE_SENSITIVE,
                     CaseSensitivity.CASE_INSENSITIVE -> isAlphabetic(character);
                case CaseSensitivity.LOWER_CASE -> isLowerCaseLetter(character);
                case CaseSensitivity.UPPER_CASE -> isUpperCaseLetter(character);
            };
        } else if (isFirst) {
            return isExtraRegularIdentifier(character, true);
        } else {
            return Character.isDigit(character) || isExtraRegularIdentifier(character, false);
        }
    }

    @Override
    public boolean isIdentifierNeedsQuoting(final String name) {
        // Null never needs quoting. An empty name has no characters to check, so only the
        // reserved-word lookup decides. A name like "my col" needs quoting because the space fails
        // the character check, unless the subclass accepts it.
        return name != null && (isIdentifierReservedWord(name)
            || Stream.iterate(0, c -> c + 1)
            .limit(name.length())
            .anyMatch(c -> !isRegularIdentifierCharacter(name.charAt(c), c == 0)));
    }

    private boolean isIdentifierReservedWord(final String name) {
        return keywordProvider.isReservedWord(name);
    }

    @Override
    public String quoteIdentifier(final String name) {
        return quoteIdentifier(name, false);
    }

    @Override
    public String quoteIdentifier(final String name, final boolean force) {
        String result = name;

        // Embedded quotes are doubled before the name is wrapped. For example, with quote " the
        // name a"b becomes "a""b". With force, even a regular name is wrapped.
        if (force || isIdentifierNeedsQuoting(name)) {
            result = result.replace(quoteString, escapedQuoteString);
            result = String.format("%s%s%s", quoteString, result, quoteString);
        }

        return result;
    }

    /**
     * Reverses quoteIdentifier: one quote string is stripped from each end and doubled quotes are
     * collapsed, so "a""b" gives a"b. Names that are not wrapped are returned unchanged.
     */
    public static String unquoteIdentifierIfQuoted(final String name, final String quoteString) {
        String result = name;
        if (isIdentifierQuoted(result, quoteString)) {
            result = result.substring(quoteString.length(), result.length() - quoteString.length());
            result = result.replace(getEscapedQuote(quoteString), quoteString);
        }

        return result;
    }

    public static boolean isIdentifierQuoted(final String name, final String quoteString) {
        return name != null && name.length() >= WRAPPING_QUOTES_COUNT * quoteString.length()
            && name.startsWith(quoteString)
            && name.endsWith(quoteString);
    }

    @Override
    public String unquoteIdentifierIfQuoted(final String name) {
        return unquoteIdentifierIfQuoted(name, quoteString);
    }

    @Override
    public boolean isIdentifierQuoted(final String name) {
        return isIdentifierQuoted(name, quoteString);
    }

    @Override
    public CaseSensitivity getQuotedCaseSensitivity() {
        return quotedCaseSensitivity;
    }

    @Override
    public CaseSensitivity getCaseSensitivity() {
        return caseSensitivity;
    }

    /**
     * Checks whether the given character can be part of a regular identifier from SQL-context's point of view.
     * @param isFirst whether this is the first symbol of the SQL word to check
     */
    protected abstract boolean isExtraRegularIdentifier(char character, boolean isFirst);

    /**
     * Mixed-case support is checked first and wins. If no stored case is reported, the result
     * falls back to CASE_INSENSITIVE.
     */
    private void decodeCaseSensitivity(final DatabaseMetaData metaData) throws SQLException {
        if (metaData.supportsMixedCaseIdentifiers()) {
            caseSensitivity = CaseSensitivity.CASE_SENSITIVE;
        } else if (metaData.storesLowerCaseIdentifiers()) {
            caseSensitivity = CaseSensitivity.LOWER_CASE;
        } else if (metaData.storesUpperCaseIdentifiers()) {
            caseSensitivity = CaseSensitivity.UPPER_CASE;
        } else {
            caseSensitivity = CaseSensitivity.CASE_INSENSITIVE;
        }
    }

    private void decodeQuotedCaseSensitivity(final DatabaseMetaData metaData) throws SQLException {
        if (metaData.supportsMixedCaseQuotedIdentifiers()) {
            quotedCaseSensitivity = CaseSensitivity.CASE_SENSITIVE;
        } else if (metaData.storesLowerCaseQuotedIdentifiers()) {
            quotedCaseSensitivity = CaseSensitivity.LOWER_CASE;
        } else if (metaData.storesUpperCaseQuotedIdentifiers()) {
            quotedCaseSensitivity = CaseSensitivity.UPPER_CASE;
        } else {
            quotedCaseSensitivity = CaseSensitivity.CASE_INSENSITIVE;
        }
    }

    /**
     * These checks cover only the ASCII ranges, not other Unicode letters.
     */
    protected boolean isUpperCaseLetter(final Character character) {
        return character >= 'A' && character <= 'Z';
    }

    protected boolean isLowerCaseLetter(final Character character) {
        return character >= 'a' && character <= 'z';
    }

    protected boolean isAlphabetic(final Character character) {
        return isUpperCaseLetter(character) || isLowerCaseLetter(character);
    }

    private void setQuoteString(final String quoteString) {
        this.quoteString = quoteString;
        escapedQuoteString = getEscapedQuote(quoteString);
    }

    /**
     * The quote string is set first, then both case rules are read from the same metadata.
     */
    private void setup(
        final DatabaseMetaData metaData,
        final String quoteString) throws SQLException {
        setQuoteString(quoteString);
        decodeCaseSensitivity(metaData);
        decodeQuotedCaseSensitivity(metaData);
    }

    private static String getEscapedQuote(final String quoteString) {
        return quoteString + quoteString;
    }

    @Override
    public String getQuoteString() {
        return quoteString;
    }

    @Override
    public String getEscapedQuoteString() {
        return escapedQuoteString;
    }
}
