/*
 * Stores drivers together with their custom files, and the provided drivers of each platform.
 * Lookups return an Optional instead of null. Custom files are written together with their driver:
 * createDriver takes them all at once, and updateDriver keeps the listed ids, adds the new files
 * and returns the files it dropped for the caller to deal with.
 */
package com.quabevel.pro.driver.core.model;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface DriverRepository {

    Collection<DriverEntity> getAllDrivers();

    Collection<DriverEntity> getAllDriversByPlatform(String platform);

    Optional<DriverEntity> getDriverById(String id);

    /**
     * Empty when no driver has this name.
     */
    Optional<DriverEntity> getDriverByName(String name);

    void createDriver(DriverEntity driver, List<CustomDriverFile> customDriverFiles);

    /**
     * Saves the driver, keeps its custom files whose ids are given, adds the new ones and returns
     * the custom files that were dropped.
     */
    Collection<CustomDriverFile> updateDriver(DriverEntity driver,
                                              Collection<String> customDriverFileIdsToKeep,
                                              List<CustomDriverFile> customDriverFilesToAdd);

    Collection<CustomDriverFile> getCustomFilesByDriverId(String driverId);

    Optional<CustomDriverFile> getCustomFileById(String id);

    /** The file ids of every custom driver file. */
    Collection<String> getAllCustomDriverFileIds();

    void deleteDriverById(String id);

    Collection<ProvidedDriver> listProvidedDriversByPlatform(String platform);

    Optional<ProvidedDriver> getProvidedDriverById(String id);

    /**
     * Replaces the stored provided driver with the given value, including its file id list.
     */
    void updateProvidedDriver(ProvidedDriver providedDriver);
}
