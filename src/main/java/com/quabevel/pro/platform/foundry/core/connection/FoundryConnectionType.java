/*
 * Selects which JDBC driver, URL and property set FoundryJdbcConnectionInfo builds.
 */
package com.quabevel.pro.platform.foundry.core.connection;

public enum FoundryConnectionType {

    FLIGHT_SQL,

    DATASETS,

}
