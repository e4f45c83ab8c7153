/*
 * Quoter for identifiers typed by the user, built from a connection quoter's
 * lower_case_table_names and ANSI-quotes flag, with an empty SQL-mode set. The LOWERCASE setting
 * is treated as CASE_INSENSITIVE here. When no MySQL connection quoter is available, it falls back
 * to case-sensitive, backtick-only rules.
 */
package com.quabevel.pro.platform.mysql.core.identifier;

import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlLowerCaseTableNames;

public final class MySqlUserInputSqlQuoter extends MySqlSqlQuoter {

    public MySqlUserInputSqlQuoter(MySqlLowerCaseTableNames lowerCaseTableNames, boolean ansiQuotes) {
        super(toUserInputMode(lowerCaseTableNames), ansiQuotes);
    }

    public static MySqlUserInputSqlQuoter fromConnectionQuoter(SqlQuoter connectionQuoter) {
        if (connectionQuoter instanceof MySqlSqlQuoter mySqlConnectionQuoter) {
            return new MySqlUserInputSqlQuoter(mySqlConnectionQuoter.getLowerCaseTableNames(), mySqlConnectionQuoter.isAnsiQuotes());
        }
        return withoutServerState();
    }

    public static MySqlUserInputSqlQuoter withoutServerState() {
        return new MySqlUserInputSqlQuoter(MySqlLowerCaseTableNames.CASE_SENSITIVE, false);
    }

    private static MySqlLowerCaseTableNames toUserInputMode(MySqlLowerCaseTableNames lowerCaseTableNames) {
        // Example: a connection in LOWERCASE mode yields a user-input quoter with CASE_INSENSITIVE
        // sensitivity; the other two settings pass through unchanged.
        return lowerCaseTableNames == MySqlLowerCaseTableNames.LOWERCASE
            ? MySqlLowerCaseTableNames.CASE_INSENSITIVE
            : lowerCaseTableNames;
    }
}
