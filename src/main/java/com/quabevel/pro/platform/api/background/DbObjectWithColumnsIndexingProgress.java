/*
 * Tracks one pass over objectCount objects read in batches of batchSize. Each batch calls
 * logBatchStart, then addProcessedColumnCount as columns arrive, then logBatchFinish, and
 * logFinish runs once at the end. Batch lines go to debug and the summary goes to info.
 */
package com.quabevel.pro.platform.api.background;

import org.slf4j.Logger;

/**
 * Logs the progress of reading columns of many objects in batches.
 */
public class DbObjectWithColumnsIndexingProgress {
    private final int objectCount;
    private final int batchSize;
    private final Logger log;
    /**
     * Set at construction, so logFinish reports the time since the tracker was made.
     */
    private final long start = System.currentTimeMillis();
    private int processedObjectCount;
    private int batchNumber;
    private int currentBatchSize;
    private long batchStart;
    private long columnCount;

    public DbObjectWithColumnsIndexingProgress(int objectCount, int batchSize, Logger log) {
        this.objectCount = objectCount;
        this.batchSize = batchSize;
        this.log = log;
    }

    public void logBatchStart(int size) {
        batchNumber++;
        currentBatchSize = size;
        batchStart = System.currentTimeMillis();
        // The batch total is objectCount divided by batchSize rounded up: 250 objects in batches
        // of 100 give (250 + 99) / 100 = 3; batchSize must not be zero.
        log.debug("Reading columns, batch {} of {}: {} objects", batchNumber,
                (objectCount + batchSize - 1) / batchSize, size);
    }

    public void addProcessedColumnCount(long count) {
        columnCount += count;
    }

    public void logBatchFinish() {
        // Adds the size given to the latest logBatchStart, so start and finish calls must
        // alternate.
        processedObjectCount += currentBatchSize;
        log.debug("Read columns of {} of {} objects in {} ms", processedObjectCount, objectCount,
                System.currentTimeMillis() - batchStart);
    }

    public void logFinish() {
        log.info("Read {} columns of {} objects in {} ms", columnCount, objectCount, System.currentTimeMillis() - start);
    }
}
