/*
 * Runs submitted tasks on a shared pool of two daemon threads and logs each submission with the
 * connection context it belongs to.
 */
package com.quabevel.pro.platform.api.background;

import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;

import jakarta.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs platform work, such as indexing a database, off the request thread. The threads are daemons,
 * so pending work does not keep the server from stopping.
 */
@Singleton
public class PlatformBackgroundTaskService {
    private static final Logger log = LoggerFactory.getLogger(PlatformBackgroundTaskService.class);
    private static final int THREAD_COUNT = 2;

    /**
     * Thread names count up from platform-background-0; newFixedThreadPool queues further tasks
     * without limit while both threads are busy.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT,
            Thread.ofPlatform().daemon().name("platform-background-", 0).factory());

    public Future<?> submit(ConnectionContext connectionContext, Runnable task) {
        // The context only appears in this log line; the task runs with whatever it captured
        // itself.
        log.debug("Submitting {} for {}", task.getClass().getSimpleName(), connectionContext);
        // An exception thrown by the task is kept in the returned Future and reaches the caller
        // only through get.
        return executor.submit(task);
    }
}
