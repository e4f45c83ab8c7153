/*
 * Builds the existence-check query, which may depend on the driver version; the version may be
 * null.
 */
package com.quabevel.pro.platform.commonapi.sql.sqlgenerator;

import javax.annotation.Nullable;

/** Generates a query that returns a row only when the table exists. */
@FunctionalInterface
public interface TableExistsSqlGenerator {
    String generateTableExists(@Nullable String driverVersion);
}
