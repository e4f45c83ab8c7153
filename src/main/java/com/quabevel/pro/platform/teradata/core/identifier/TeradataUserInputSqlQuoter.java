/*
 * One shared instance with the parent's quoting rules; the private constructor keeps it the only
 * one.
 */
package com.quabevel.pro.platform.teradata.core.identifier;

/**
 * The quoter for names typed by the user.
 */
public final class TeradataUserInputSqlQuoter extends TeradataSqlQuoter {
    public static final TeradataUserInputSqlQuoter TERADATA_INPUT_SQL_QUOTER = new TeradataUserInputSqlQuoter();

    private TeradataUserInputSqlQuoter() {
    }
}
