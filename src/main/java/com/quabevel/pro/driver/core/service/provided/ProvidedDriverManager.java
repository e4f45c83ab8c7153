/*
 * Declares the download operations for provided drivers, each keyed by the provided driver's id,
 * which download also hands back.
 */
package com.quabevel.pro.driver.core.service.provided;

import com.quabevel.pro.driver.api.DownloadTaskStateRepresentation;

/**
 * Downloads the files of provided drivers in the background. A download is polled and cancelled
 * by the provided driver's id.
 */
public interface ProvidedDriverManager {

    /** Starts the download unless one is running, and returns the id to poll it by. */
    String download(String providedDriverId);

    /**
     * Tells whether the provided driver's files are still being fetched, were fetched, failed or
     * were cancelled.
     */
    DownloadTaskStateRepresentation getDownloadState(String providedDriverId);

    void cancelDownload(String providedDriverId);
}
