/*
 * Runs as a repeated lifecycle task. On each run it asks every bound collector for unused file ids
 * and deletes each one through FileService. The cutoff passed to the collectors is one day before
 * the run.
 */
package com.quabevel.pro.fs.core;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.common.lifecycle.Task;
import com.quabevel.pro.fs.api.FileService;
import com.quabevel.pro.fs.api.gc.FileGarbageCollector;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Deletes, once a day, the stored files their collectors report unused. Files of the last day are
 * spared: they may belong to an upload whose owner is not saved yet.
 */
@Slf4j
public class FileGarbageCollection implements Lifecycle {

    private static final Duration GRACE = Duration.ofDays(1);

    private final Set<FileGarbageCollector> collectors;
    private final FileService fileService;

    @Inject
    public FileGarbageCollection(Set<FileGarbageCollector> collectors, FileService fileService) {
        this.collectors = collectors;
        this.fileService = fileService;
    }

    @Override
    public Optional<Task> repeatedTask() {
        return Optional.of(Task.local("file-garbage-collection", this::collect).withDuration(Duration.ofHours(1), Duration.ofDays(1)));
    }

    void collect() {
        var start = Instant.now().minus(GRACE);
        // A failing collector or delete throws out of this loop and skips the rest of the run.
        collectors.forEach(collector -> collector.collectGarbageIds(start).forEach(id -> {
            log.info("Deleting unused file {}", id);
            fileService.deleteFile(id);
        }));
    }
}
