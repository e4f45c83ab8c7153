/*
 * Offers one shared case-insensitive NetezzaSqlQuoter for names the user types; the private
 * constructor keeps NETEZZA_INPUT_SQL_QUOTER the only instance.
 */
package platforms.netezza.sql;

import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;

/**
 * A quoter for names typed by the user: Netezza folds them to upper case, so either case needs no quotes.
 */
public final class NetezzaUserInputSqlQuoter extends NetezzaSqlQuoter {
    public static final NetezzaUserInputSqlQuoter NETEZZA_INPUT_SQL_QUOTER = new NetezzaUserInputSqlQuoter();

    private NetezzaUserInputSqlQuoter() {
        super(CaseSensitivity.CASE_INSENSITIVE);
    }
}
