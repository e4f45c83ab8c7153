/*
 * Builds a normalizer from a quoter: it strips any quotes, then folds case by the quoter's rule
 * for quoted or for unquoted names, according to which one the input was.
 */
package com.quabevel.pro.platform.commonapi.identifier;

import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;

import java.util.Locale;
import java.util.function.UnaryOperator;

/**
 * Maps an identifier, quoted or not, to the form the database stores, so that two spellings of the same name
 * compare equal.
 */
@FunctionalInterface
public interface SqlIdentifierNormalizer extends UnaryOperator<String> {

    static SqlIdentifierNormalizer fromQuoter(SqlQuoter quoter) {
        return name -> {
            // Null passes through unchanged, so the normalizer can be applied to optional names.
            if (name == null) {
                return null;
            }
            boolean quoted = quoter.isIdentifierQuoted(name);
            // Where unquoted names are UPPER_CASE, orders and ORDERS both become ORDERS. A quoted
            // name follows the quoted-name rule instead.
            return applyCase(quoter.unquoteIdentifierIfQuoted(name),
                    quoted ? quoter.getQuotedCaseSensitivity() : quoter.getCaseSensitivity());
        };
    }

    private static String applyCase(String name, CaseSensitivity caseSensitivity) {
        return switch (caseSensitivity) {
            case LOWER_CASE -> name.toLowerCase(Locale.ROOT);
            case UPPER_CASE -> name.toUpperCase(Locale.ROOT);
            // Both keep the text unchanged.
            case CASE_SENSITIVE, CASE_INSENSITIVE -> name;
        };
    }
}
