/*
 * Describes the JDBC drivers the program can provide for Redshift: getPlatform ties this
 * description to the Redshift platform, and getAvailableProvidedDrivers hands out one fixed map,
 * built once, from version label to driver info with its Maven coordinates and driver class.
 */
package com.quabevel.pro.platform.redshift.core.driver;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverMavenFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.ProvidedDriverClasses;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatform;

import java.util.List;
import java.util.Map;

/**
 * Amazon's driver first; Redshift speaks PostgreSQL's protocol, so the PostgreSQL driver is offered after it and
 * connects with the connection info's jdbc:postgresql URL.
 */
public class RedshiftDriverInfo implements DriverInfo {

    /**
     * Map.of keeps no insertion order and fails at class load on a duplicate key, so each label
     * must be distinct and any ranking between the two drivers must come from the first argument,
     * 1 or 0.
     */
    private static final Map<String, PlatformDriverInfo> AVAILABLE_DRIVERS = Map.of(
            "2.3.0", driver(1, "com.amazon.redshift", "redshift-jdbc42", "2.3.0", "com.amazon.redshift.jdbc.Driver"),
            "postgresql-42.7.8", driver(0, "org.postgresql", "postgresql", "42.7.8", "org.postgresql.Driver"));

    @Override
    public Platform getPlatform() {
        return RedshiftPlatform.REDSHIFT;
    }

    @Override
    public Map<String, PlatformDriverInfo> getAvailableProvidedDrivers() {
        return AVAILABLE_DRIVERS;
    }

    private static PlatformDriverInfo driver(int order, String groupId, String artifactId, String version,
                                             String className) {
        return new PlatformDriverInfo(order,
                List.of(PlatformDriverMavenFileInfo.createBuilder().groupId(groupId).artifactId(artifactId)
                        .version(version).build()),
                new ProvidedDriverClasses(className));
    }
}
