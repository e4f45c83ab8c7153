/*
 * Callback receiving the id of each driver once it leaves the driver cache.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

/**
 * Told when a stored driver is dropped from the driver cache, so that what was built with it is dropped too.
 */
public interface DriverRemovalFromCacheHandler {

    void onDriverRemovedFromCache(String driverId);
}
