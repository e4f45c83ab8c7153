/*
 * Supplies quoting for Redshift SQL: it gives the base quoter a double quote as the quote mark and
 * a keyword list loaded for the Redshift dialect, and widens which characters count as part of a
 * plain name. Case rules come either from a live connection or, for subclasses, from two fixed
 * values.
 */
package com.quabevel.pro.platform.redshift.core.identifier;

import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;

/**
 * Redshift identifiers: double quotes, '_' may start a name and '$' may follow.
 */
public class RedshiftSqlQuoter extends AbstractSqlQuoter {
    static final String QUOTE = "\"";
    // Redshift's reserved words are taken from the SQL standard list.
    public static final SqlKeywordProvider SQL_KEYWORD_PROVIDER =
            new GSqlKeywordProvider(PlatformDb.REDSHIFT, "com/quabevel/pro/platform/gsqlwrapper/ansi");

    /**
     * Case rules as the connection's driver reports them.
     */
    public RedshiftSqlQuoter(DataProvider dataProvider) {
        super(dataProvider, QUOTE, SQL_KEYWORD_PROVIDER);
    }

    protected RedshiftSqlQuoter(CaseSensitivity caseSensitivity, CaseSensitivity quotedCaseSensitivity) {
        super(caseSensitivity, quotedCaseSensitivity, QUOTE, SQL_KEYWORD_PROVIDER);
    }

    @Override
    protected boolean isExtraRegularIdentifier(char character, boolean isFirst) {
        // For example, in "$x" the '$' is rejected because it is the first character, while in
        // "x$" it is accepted.
        return character == '_' || (!isFirst && character == '$');
    }
}
