/*
 * Configures the shared quoter for Teradata: case-insensitive for both quoted and unquoted names,
 * the double quote, and a keyword list loaded from a resource path. It also accepts '_', '$' and
 * '#' as plain identifier characters.
 */
package com.quabevel.pro.platform.teradata.core.identifier;

import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;

/**
 * Teradata identifiers: double quotes, names compare case-insensitively quoted or not, '_' '$' '#' are
 * regular characters.
 */
public class TeradataSqlQuoter extends AbstractSqlQuoter {
    /**
     * Package-private so the identifier util strips the same quote character that this quoter
     * adds.
     */
    static final String QUOTE = "\"";
    // Teradata's reserved words are taken from the SQL standard list.
    public static final SqlKeywordProvider SQL_KEYWORD_PROVIDER =
            new GSqlKeywordProvider(PlatformDb.TERADATA, "com/quabevel/pro/platform/gsqlwrapper/ansi");

    public TeradataSqlQuoter() {
        super(CaseSensitivity.CASE_INSENSITIVE, CaseSensitivity.CASE_INSENSITIVE, QUOTE, SQL_KEYWORD_PROVIDER);
    }

    @Override
    protected boolean isExtraRegularIdentifier(char character, boolean isFirst) {
        // isFirst is ignored, so these characters are also allowed as the first character of a
        // name.
        return character == '_' || character == '$' || character == '#';
    }
}
