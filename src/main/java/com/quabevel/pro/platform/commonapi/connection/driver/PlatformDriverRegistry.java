/*
 * Holds every plug-in's driver description in a fixed list and derives, per platform, the distinct
 * driver class names of its provided versions from newest to oldest.
 */
package com.quabevel.pro.platform.commonapi.connection.driver;

import com.quabevel.pro.platform.commonapi.Platform;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The driver descriptions of every installed platform plug-in.
 */
public class PlatformDriverRegistry {
    private final List<DriverInfo> drivers;

    public PlatformDriverRegistry(Set<DriverInfo> drivers) {
        // List.copyOf takes a snapshot of the set and rejects null elements, so later changes to
        // the set are not seen.
        this.drivers = List.copyOf(drivers);
    }

    public Collection<DriverInfo> allSupportedDrivers() {
        return drivers;
    }

    /**
     * Driver class names the platform's provided drivers use, the newest version (highest order) first.
     */
    public List<String> getProvidedDriverClassNames(Platform platform) {
        // Platforms match by id, not identity. Example: versions with orderIndex 1 using class A,
        // 2 using B and 3 using A sort to A, B, A, and distinct keeps the first of each, giving
        // [A, B].
        return drivers.stream()
                .filter(driverInfo -> driverInfo.getPlatform().getId().equals(platform.getId()))
                .flatMap(driverInfo -> driverInfo.getAvailableProvidedDrivers().values().stream())
                .sorted(Comparator.comparingInt(PlatformDriverInfo::orderIndex).reversed())
                .map(driver -> driver.getProvidedDriverClasses().getDriverClassName())
                .distinct()
                .toList();
    }
}
