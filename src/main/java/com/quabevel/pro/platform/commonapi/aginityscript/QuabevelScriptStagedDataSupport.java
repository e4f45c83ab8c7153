/*
 * Functional interface, so a platform can give its allowed staging modes as a lambda.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import java.util.Arrays;
import java.util.List;

/** How a platform can stage the data that script blocks reference. */
@FunctionalInterface
public interface QuabevelScriptStagedDataSupport {

    List<StagedDataMode> getSupportedModes();

    /** Every mode but temporary tables. */
    static QuabevelScriptStagedDataSupport excludingTempTable() {
        // The list is rebuilt from the enum on every call in declaration order, giving
        // EPHEMERAL_TABLE, CTE and SUBQUERY, and toList returns an unmodifiable list.
        return () -> Arrays.stream(StagedDataMode.values())
                .filter(mode -> mode != StagedDataMode.TEMP_TABLE)
                .toList();
    }

    enum StagedDataMode {
        /** A temporary table of the session, see {@link EntityCreator#createTempTableAs}. */
        TEMP_TABLE,
        /** A table dropped after the run, see {@link EntityCreator#createEphemeralTableAs}. */
        EPHEMERAL_TABLE,
        /** A common table expression of the referencing query. */
        CTE,
        /** A subquery in the referencing query. */
        SUBQUERY
    }
}
