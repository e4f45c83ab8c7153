/*
 * Fixes plain and quoted names as case-insensitive so typed names can be quoted without a
 * connection; the private constructor leaves the shared instance as the only one.
 */
package com.quabevel.pro.platform.redshift.core.identifier;

import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;

/**
 * A quoter for names typed by the user: Redshift folds names to lower case, quoted or not, unless
 * case-sensitive identifiers are switched on.
 */
public final class RedshiftUserInputSqlQuoter extends RedshiftSqlQuoter {
    public static final RedshiftUserInputSqlQuoter REDSHIFT_INPUT_SQL_QUOTER = new RedshiftUserInputSqlQuoter();

    private RedshiftUserInputSqlQuoter() {
        super(CaseSensitivity.CASE_INSENSITIVE, CaseSensitivity.CASE_INSENSITIVE);
    }
}
