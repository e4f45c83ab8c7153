/*
 * Looks up stored JDBC drivers by driver id, either together with their class name or as the bare
 * Driver.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import com.quabevel.pro.platform.commonapi.connection.DriverProperties;

import java.sql.Driver;

import javax.annotation.Nullable;

/**
 * The JDBC drivers users stored (uploaded or downloaded), by driver id.
 */
public interface PlatformDriverManager {

    /**
     * Null when no stored driver has this id.
     */
    @Nullable
    DriverProperties getDriverProperties(String driverId);

    Driver getExistingDriverById(String driverId);
}
