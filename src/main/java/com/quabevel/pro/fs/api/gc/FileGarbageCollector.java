package com.quabevel.pro.fs.api.gc;

import java.time.Instant;
import java.util.Collection;

/**
 * Tells which stored files of its kind nothing uses any more, so they can be deleted.
 */
public interface FileGarbageCollector {

    /** Ids of unused files stored before start. */
    Collection<String> collectGarbageIds(Instant start);
}
