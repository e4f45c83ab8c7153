/*
 * Supplies Redshift's identifier rules to the tree-sitter SQL layer. Bare identifiers are folded
 * to lowercase, and every decision about quoting is delegated to RedshiftUserInputSqlQuoter's
 * shared instance.
 */
package com.quabevel.pro.platform.redshift.core.identifier;

import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.cynerix.treesitter.lab.sql.AbstractSqlIdentifierSemantics;
import com.cynerix.treesitter.lab.sql.SqlIdentifierKind;

import java.util.Locale;

public final class RedshiftSqlIdentifierSemantics extends AbstractSqlIdentifierSemantics {
    /**
     * Single shared instance; the constructor is private.
     */
    public static final RedshiftSqlIdentifierSemantics REDSHIFT_SQL_IDENTIFIER_SEMANTICS =
            new RedshiftSqlIdentifierSemantics();

    private final SqlQuoter userInputSqlQuoter;

    private RedshiftSqlIdentifierSemantics() {
        super(true);
        userInputSqlQuoter = RedshiftUserInputSqlQuoter.REDSHIFT_INPUT_SQL_QUOTER;
    }

    @Override
    protected String normalizeBareIdentifier(String text, SqlIdentifierKind kind) {
        // Locale.ENGLISH keeps folding independent of the machine locale; under a Turkish locale,
        // for instance, "I" would not lower to "i".
        return text.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public boolean canWriteBareIdentifier(String text, SqlIdentifierKind kind) {
        // A name can stay bare only if it is non-null, not already quoted, and the quoter reports
        // it needs no quoting.
        return text != null
                && !userInputSqlQuoter.isIdentifierQuoted(text)
                && !userInputSqlQuoter.isIdentifierNeedsQuoting(text);
    }

    @Override
    public String quoteIdentifier(String name) {
        return userInputSqlQuoter.quoteIdentifier(name, true);
    }

    @Override
    public String quoteChar() {
        return userInputSqlQuoter.getQuoteString();
    }
}
