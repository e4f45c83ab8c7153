/*
 * Once registered as a jdbi SqlLogger, counts per thread the SQL statements about to execute and
 * returns the calling thread's running total.
 */
package com.quabevel.pro.common.jdbi;

import org.jdbi.v3.core.statement.SqlLogger;
import org.jdbi.v3.core.statement.StatementContext;

public enum SqlStatementCounter implements SqlLogger {
    INSTANCE;

    /**
     * A one-element array lets the count be bumped in place without calling set on the
     * ThreadLocal.
     */
    private static final ThreadLocal<long[]> STATEMENTS = ThreadLocal.withInitial(() -> new long[1]);


    @Override
    public void logBeforeExecution(StatementContext context) {
        STATEMENTS.get()[0]++;
    }

    public static long ofCurrentThread() {
        return STATEMENTS.get()[0];
    }
}
