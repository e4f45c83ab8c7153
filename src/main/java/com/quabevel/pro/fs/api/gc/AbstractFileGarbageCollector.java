/*
 * Base for collectors tied to one stored-file type. Subclasses get the ids of that type created
 * before a cutoff and decide which of them are unused.
 */
package com.quabevel.pro.fs.api.gc;

import com.quabevel.pro.fs.api.FileService;

import java.time.Instant;
import java.util.Collection;

/**
 * A collector of the files stored under one type.
 */
public abstract class AbstractFileGarbageCollector implements FileGarbageCollector {

    private final String type;
    private final FileService fileService;

    protected AbstractFileGarbageCollector(String type, FileService fileService) {
        this.type = type;
        this.fileService = fileService;
    }

    /**
     * Delegates to FileService with this collector's fixed type.
     */
    protected Collection<String> getFileIdsOfTypeCreatedBeforeInstant(Instant start) {
        return fileService.getFileIdsOfTypeCreatedBefore(type, start);
    }
}
