/*
 * Declares the driver operations that callers use. These cover reading and writing stored driver
 * entries, uploading a jar whose driver classes are listed for the user to pick from, and
 * starting, polling and cancelling the download of a provided driver. Polling and cancelling both
 * take the provided driver's id.
 */
package com.quabevel.pro.driver.api;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Drivers the users define for a platform: stored driver entries, their uploaded jar files and the
 * provided drivers a platform offers for download.
 */
public interface DriverApplicationService {

    Collection<DriverRepresentation> getAll();

    Collection<DriverRepresentation> getAllByPlatform(String platform);

    /**
     * Empty when no driver has this id.
     */
    Optional<DriverRepresentation> getById(String id);

    DriverRepresentation createDriver(DriverCommand command);

    DriverRepresentation updateDriver(String id, DriverCommand command);

    /** Stores an uploaded jar and lists the driver classes found in it. */
    DriverFileRepresentation uploadDriver(String name, InputStream inputStream);

    void deleteDriver(String id);

    /** Provided drivers keyed by platform id. */
    Map<String, Collection<ProvidedDriverRepresentation>> getAvailableProvidedDrivers();

    /** Starts downloading the provided driver's files and returns the id to poll the download by. */
    String downloadProvidedDriverFile(String providedDriverId);

    DownloadTaskStateRepresentation getDownloadState(String providedDriverId);

    void cancelDownload(String providedDriverId);
}
