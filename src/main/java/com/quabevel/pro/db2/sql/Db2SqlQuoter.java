/*
 * Configures the shared quoting logic for Db2: the double quote as the quote character, the ANSI
 * keyword list and four extra identifier characters. The platform info and the instance both take
 * the keyword provider from here.
 */
package com.quabevel.pro.db2.sql;

import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;

/**
 * Db2 identifiers: double quotes, unquoted names fold to upper case, '_' '@' '#' '$' are regular characters.
 */
public class Db2SqlQuoter extends AbstractSqlQuoter {
    private static final String QUOTE = "\"";
    // Db2's reserved words are taken from the SQL standard list.
    public static final SqlKeywordProvider SQL_KEYWORD_PROVIDER =
            new GSqlKeywordProvider(PlatformDb.DB2, "com/quabevel/pro/platform/gsqlwrapper/ansi");

    public Db2SqlQuoter(CaseSensitivity caseSensitivity) {
        // The caller chooses how unquoted names compare, while quoted names are always
        // case-sensitive.
        super(caseSensitivity, CaseSensitivity.CASE_SENSITIVE, QUOTE, SQL_KEYWORD_PROVIDER);
    }

    public static String unquoteDb2IdentifierifQuoted(String name) {
        return unquoteIdentifierIfQuoted(name, QUOTE);
    }

    @Override
    protected boolean isExtraRegularIdentifier(char character, boolean isFirst) {
        // isFirst is ignored, so these four characters are regular even at the start of a name, as
        // in #TMP or @X.
        return character == '_' || character == '@' || character == '#' || character == '$';
    }
}
