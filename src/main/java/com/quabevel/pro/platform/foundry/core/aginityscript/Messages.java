/*
 * Holds as constants the three error texts of the Foundry QuabevelScript classes; each string
 * equals a literal thrown in FoundryEntityCreator or FoundryQuabevelScriptSqlGeneratorProvider.
 */
package com.quabevel.pro.platform.foundry.core.aginityscript;

public final class Messages {
    public static final String PUBLICATIONS_NOT_SUPPORTED =
            "Database publications are not supported on the Palantir Foundry platform (read-only)";
    public static final String STAGED_TABLES_NOT_SUPPORTED =
            "The Palantir Foundry platform does not support staging block references as tables;"
                    + " references are inlined as CTEs";
    public static final String DDL_NOT_SUPPORTED =
            "The Palantir Foundry platform does not support creating database objects (read-only)";

    /**
     * The private constructor stops instantiation of this constants holder.
     */
    private Messages() {
    }
}
