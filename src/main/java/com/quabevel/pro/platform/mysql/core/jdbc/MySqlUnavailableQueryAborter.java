/*
 * Replaces a working aborter when abort preparation failed, and keeps that failure for reporting.
 */
package com.quabevel.pro.platform.mysql.core.jdbc;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.query.execution.QueryAborter;

import java.sql.Statement;

public class MySqlUnavailableQueryAborter implements QueryAborter {
    private final Exception preparationFailure;

    public MySqlUnavailableQueryAborter(Exception preparationFailure) {
        this.preparationFailure = preparationFailure;
    }

    /**
     * Every call throws with the stored failure as its cause; the statement is neither cancelled
     * nor closed.
     */
    @Override
    public void abort(Statement stmt) {
        throw new QuabevelRuntimeException(Messages.getAbortNotAvailableMessage(preparationFailure.getMessage()),
            preparationFailure);
    }
}
