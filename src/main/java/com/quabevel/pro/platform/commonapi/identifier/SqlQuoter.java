/*
 * Contract for one dialect's identifier rules: which characters may appear unquoted, when quoting
 * is needed, how quotes are added, detected and removed, and how quoted and unquoted names store
 * case.
 */
package com.quabevel.pro.platform.commonapi.identifier;

import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;

/**
 * Quotes and unquotes identifiers by the rules of one connection or platform.
 */
public interface SqlQuoter {

    /**
     * isFirst allows a first character to be judged differently from the rest.
     */
    boolean isRegularIdentifierCharacter(char character, boolean isFirst);

    boolean isIdentifierNeedsQuoting(String name);

    String quoteIdentifier(String name);

    String quoteIdentifier(String name, boolean force);

    String unquoteIdentifierIfQuoted(String name);

    boolean isIdentifierQuoted(String name);

    /**
     * The case rule for names written in quotes, kept apart from the rule for unquoted names.
     */
    CaseSensitivity getQuotedCaseSensitivity();

    CaseSensitivity getCaseSensitivity();

    String getQuoteString();

    String getEscapedQuoteString();

    /**
     * Text that is already quoted stays as it is; other text is quoted when it needs quoting.
     */
    default String quoteIdentifierIfNotQuoted(String name) {
        // Checking isIdentifierQuoted first keeps already-quoted text from being quoted a second
        // time.
        return isIdentifierQuoted(name) ? name : quoteIdentifier(name);
    }
}
