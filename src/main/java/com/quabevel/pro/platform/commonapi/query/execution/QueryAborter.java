/*
 * BasePlatformResultProvider calls this at most once per abort.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import java.sql.Statement;

/**
 * Stops the query a statement is running.
 */
public interface QueryAborter {

    void abort(Statement statement);
}
