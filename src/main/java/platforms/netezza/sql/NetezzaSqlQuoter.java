/*
 * Sets up the shared quoting base class for Netezza, with the double-quote character and the
 * platform keywords, and adds Netezza's extra identifier characters.
 */
package platforms.netezza.sql;

import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.GSqlKeywordProvider;
import com.quabevel.pro.platform.gsqlwrapper.api.PlatformDb;

/**
 * Netezza identifiers: double quotes, unquoted names fold to upper case, '_' may start a name and '$' may
 * follow.
 */
public class NetezzaSqlQuoter extends AbstractSqlQuoter {
    static final String QUOTE = "\"";
    /**
     * NetezzaPlatformInfo passes this same provider to its own base class.
     */
    public static final SqlKeywordProvider SQL_KEYWORD_PROVIDER = new GSqlKeywordProvider(PlatformDb.NETEZZA, "platforms/netezza");

    public NetezzaSqlQuoter(CaseSensitivity caseSensitivity) {
        super(caseSensitivity, CaseSensitivity.CASE_SENSITIVE, QUOTE, SQL_KEYWORD_PROVIDER);
    }

    public static String unquoteNetezzaIdentifierIfQuoted(String name) {
        // Uses the base class helper to remove the surrounding double quotes, but only when the
        // name has them.
        return unquoteIdentifierIfQuoted(name, QUOTE);
    }

    @Override
    protected boolean isExtraRegularIdentifier(char character, boolean isFirst) {
        // '_' counts anywhere and '$' only after the first character, so "_a$" passes this check
        // and "$a" fails it at its first character.
        return character == '_' || (!isFirst && character == '$');
    }
}
