/*
 * Static helpers that match a stored provided driver against the platform plug-ins in the
 * registry; DriverMapperImpl, DriverServiceAwareDriverManager and ProvidedDriverManagerImpl all
 * call findInfo.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.core.model.ProvidedDriver;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverInfo;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;

import java.util.Objects;
import java.util.Optional;

/** Looks up what the platform plug-ins say about a stored provided driver. */
public final class ProvidedDrivers {

    private ProvidedDrivers() {
    }

    /** Empty when the platform no longer offers the driver's version. */
    public static Optional<PlatformDriverInfo> findInfo(PlatformDriverRegistry registry, ProvidedDriver providedDriver) {
        // Takes each supported driver whose platform id equals the stored platform and looks the
        // stored version up in its map of provided drivers; when several of them match, the first
        // non-null hit wins.
        return registry.allSupportedDrivers().stream()
                       .filter(d -> d.getPlatform().getId().equals(providedDriver.getPlatform()))
                       .map(d -> d.getAvailableProvidedDrivers().get(providedDriver.getVersion()))
                       .filter(Objects::nonNull)
                       .findFirst();
    }
}
