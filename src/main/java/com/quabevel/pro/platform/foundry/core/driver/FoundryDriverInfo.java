/*
 * Describes the Arrow Flight SQL JDBC driver that is provided for the Foundry platform. When the
 * class loads, a version-keyed map of driver descriptions is built. Each entry points to the
 * org.apache.arrow:flight-sql-jdbc-driver Maven artifact at that version and names the same driver
 * class. getAvailableProvidedDrivers returns this same unmodifiable map on every call.
 */
package com.quabevel.pro.platform.foundry.core.driver;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverMavenFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.ProvidedDriverClasses;
import com.quabevel.pro.platform.foundry.core.FoundryPlatform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Palantir Foundry driver information, describing the Arrow Flight SQL JDBC driver
 * from the {@code flight-sql-jdbc-driver} artifact.
 */
public final class FoundryDriverInfo implements DriverInfo {

    private static final String FLIGHT_SQL_DRIVER_CLASS_NAME = "org.apache.arrow.driver.jdbc.ArrowFlightJdbcDriver";

    private static final Map<String, PlatformDriverInfo> AVAILABLE_DRIVERS = createAvailableDrivers(
            "19.0.0"
    );

    @Override
    public Platform getPlatform() {
        return FoundryPlatform.FOUNDRY;
    }

    @Override
    public Map<String, PlatformDriverInfo> getAvailableProvidedDrivers() {
        return AVAILABLE_DRIVERS;
    }

    /**
     * Each version's position in the argument list becomes its index in PlatformDriverInfo. For
     * the single "19.0.0" that index is 0. If a version were repeated, put would overwrite the
     * earlier entry and keep the later index.
     */
    private static Map<String, PlatformDriverInfo> createAvailableDrivers(String... versions) {
        // The Maven group and artifact are set once. Each loop pass then sets only the version
        // before calling build.
        final PlatformDriverMavenFileInfo.PlatformDriverMavenFileInfoBuilder builder = PlatformDriverMavenFileInfo.createBuilder()
                .groupId("org.apache.arrow")
                .artifactId("flight-sql-jdbc-driver");
        final Map<String, PlatformDriverInfo> result = new HashMap<>();
        for (int i = 0; i < versions.length; i++) {
            final String version = versions[i];
            result.put(version,
                    new PlatformDriverInfo(i,
                            List.of(builder.version(version).build()),
                            new ProvidedDriverClasses(FLIGHT_SQL_DRIVER_CLASS_NAME)));
        }
        // Map.copyOf gives an unmodifiable map, so callers of getAvailableProvidedDrivers cannot
        // change the shared static map.
        return Map.copyOf(result);
    }
}
