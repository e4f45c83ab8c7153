/*
 * Describes the MySQL JDBC driver that is offered as a provided download. It builds one entry per
 * connector version, each with its Maven coordinate and the same driver class name. The map is
 * built once when the class loads and is shared by every getAvailableProvidedDrivers call.
 */
package com.quabevel.pro.platform.mysql.core.driver;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverMavenFileInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.ProvidedDriverClasses;
import com.quabevel.pro.platform.mysql.core.MySqlPlatform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MySqlDriverInfo implements DriverInfo {

    private static final String DRIVER_CLASS_NAME = "com.mysql.cj.jdbc.Driver";
    /**
     * With a single version argument, the map holds exactly one entry, and that entry has index 0.
     */
    private static final Map<String, PlatformDriverInfo> AVAILABLE_DRIVERS = createAvailableDrivers("9.7.0");

    @Override
    public Platform getPlatform() {
        return MySqlPlatform.MYSQL;
    }

    @Override
    public Map<String, PlatformDriverInfo> getAvailableProvidedDrivers() {
        return AVAILABLE_DRIVERS;
    }

    private static Map<String, PlatformDriverInfo> createAvailableDrivers(String... versions) {
        var builder = PlatformDriverMavenFileInfo.createBuilder()
            .groupId("com.mysql")
            .artifactId("mysql-connector-j");
        HashMap<String, PlatformDriverInfo> result = new HashMap<>();
        for (int i = 0; i < versions.length; i++) {
            String version = versions[i];
            // The version's position in the argument list becomes the entry's index, so the order
            // of the arguments matters; a repeated version overwrites the earlier entry.
            result.put(version, new PlatformDriverInfo(
                i,
                List.of(builder.version(version).build()),
                new ProvidedDriverClasses(DRIVER_CLASS_NAME)
            ));
        }

        // Map.copyOf returns an unmodifiable map, so callers cannot change the shared driver list.
        return Map.copyOf(result);
    }
}
