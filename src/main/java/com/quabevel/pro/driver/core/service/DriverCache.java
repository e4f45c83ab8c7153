/*
 * Caches loaded drivers by id in a concurrent map, loading each one at most once through the
 * caller's supplier. Whenever an entry is dropped, its class loader is closed. A driver whose
 * state changed loses its entry, so the next get loads it again from its current files.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.core.model.DriverEntityState;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;

import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drivers loaded from their jar files, by driver id. A dropped entry's class loader is closed, so
 * its jar files are released.
 */
public class DriverCache {

    private static final Logger log = LoggerFactory.getLogger(DriverCache.class);

    private final Map<String, LoadedDriver> drivers = new ConcurrentHashMap<>();

    public DriverProperties get(String driverId, Supplier<LoadedDriver> loader) {
        // computeIfAbsent runs the loader only when no entry exists, and does so atomically for
        // each key. A loader that throws passes its exception to the caller and leaves no entry
        // behind.
        return drivers.computeIfAbsent(driverId, id -> loader.get()).properties();
    }

    /** Drops the driver when its state changed; true when an entry was dropped. */
    public boolean removeIfUpdated(String driverId, DriverEntityState prevState, DriverEntityState nextState) {
        // The states are records compared with equals. A changed className, or a custom file id
        // added to the set, makes them unequal. Equal states short-circuit, so remove is never
        // called for them.
        return !Objects.equals(prevState, nextState) && remove(driverId);
    }

    /** True when the cache held the driver. */
    public boolean remove(String driverId) {
        final LoadedDriver removed = drivers.remove(driverId);
        if (removed == null) {
            return false;
        }
        try {
            // The entry is removed before its loader is closed, so a later get builds a fresh
            // loader. A failed close is only logged, and the entry stays removed.
            removed.classLoader().close();
        } catch (IOException e) {
            log.warn("Could not close the class loader of driver {}", driverId, e);
        }
        return true;
    }

    public record LoadedDriver(DriverProperties properties, URLClassLoader classLoader) {
    }
}
