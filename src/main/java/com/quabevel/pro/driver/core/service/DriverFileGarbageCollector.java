/*
 * Finds stored files of type driver that are older than a given instant and that no custom driver
 * file row refers to, and returns their ids to the AbstractFileGarbageCollector it extends.
 */
package com.quabevel.pro.driver.core.service;

import com.quabevel.pro.driver.core.model.DriverRepository;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.fs.api.gc.AbstractFileGarbageCollector;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Uploaded driver files that no driver took as a custom file, such as uploads whose driver was
 * never saved, are garbage.
 */
public class DriverFileGarbageCollector extends AbstractFileGarbageCollector {

    /** The type uploads are stored under. */
    static final String DRIVER_FILE_TYPE = "driver";

    private final DriverRepository driverRepository;

    @Inject
    public DriverFileGarbageCollector(FileService fileService, DriverRepository driverRepository) {
        super(DRIVER_FILE_TYPE, fileService);
        this.driverRepository = driverRepository;
    }

    @Override
    public Collection<String> collectGarbageIds(Instant start) {
        // Copied into a HashSet so each candidate id is checked in constant time instead of
        // scanning the collection.
        final Set<String> used = new HashSet<>(driverRepository.getAllCustomDriverFileIds());
        // Files created at or after start are never returned, even when nothing uses them yet.
        return getFileIdsOfTypeCreatedBeforeInstant(start).stream().filter(id -> !used.contains(id)).toList();
    }
}
