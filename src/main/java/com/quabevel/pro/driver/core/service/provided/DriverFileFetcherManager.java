/*
 * Passes getFileName and fetch on to one of the injected fetchers, chosen by the exact runtime
 * class of the file info, so the download code needs a single fetcher for every kind of file.
 */
package com.quabevel.pro.driver.core.service.provided;

import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverFileInfo;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

/** Hands each file info to the fetcher bound for its class. */
public class DriverFileFetcherManager implements DriverFileFetcher {

    /**
     * Keyed by concrete class; a subclass of a registered info class finds no entry, because
     * Map.get does not look at superclasses.
     */
    private final Map<Class<? extends PlatformDriverFileInfo>, DriverFileFetcher> fetchers;

    @Inject
    public DriverFileFetcherManager(Map<Class<? extends PlatformDriverFileInfo>, DriverFileFetcher> fetchers) {
        this.fetchers = fetchers;
    }

    @Override
    public String getFileName(PlatformDriverFileInfo fileInfo) {
        return fetcherFor(fileInfo).getFileName(fileInfo);
    }

    @Override
    public InputStream fetch(PlatformDriverFileInfo fileInfo) throws IOException {
        return fetcherFor(fileInfo).fetch(fileInfo);
    }

    private DriverFileFetcher fetcherFor(PlatformDriverFileInfo fileInfo) {
        // An unregistered class fails with IllegalArgumentException before any fetching starts.
        return Optional.ofNullable(fetchers.get(fileInfo.getClass()))
                       .orElseThrow(() -> new IllegalArgumentException("No fetcher for " + fileInfo.getClass().getName()));
    }
}
