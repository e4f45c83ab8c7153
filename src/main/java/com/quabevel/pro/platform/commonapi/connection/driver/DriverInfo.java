/*
 * Implemented per platform plug-in; PlatformDriverRegistry matches plug-ins by platform id and
 * ranks the map's values by their order index.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import com.quabevel.pro.platform.commonapi.Platform;

import java.util.Map;

/**
 * The JDBC drivers a platform plug-in offers to download, keyed by driver version.
 */
public interface DriverInfo {

    Platform getPlatform();

    Map<String, PlatformDriverInfo> getAvailableProvidedDrivers();
}
