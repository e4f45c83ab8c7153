/*
 * Debounces tasks per key: the first task for an idle key runs at once on the executor, and tasks
 * submitted while it runs or cools down replace each other so that only the latest one runs. After
 * each run, a check is scheduled on the delayed executor, 300 ms later by default, which either
 * runs the pending task or removes the key's entry. The entry map together with a lock on each
 * entry makes sure that at most one task per key runs at a time.
 */
package com.quabevel.pro.lsp.core.utils;

import com.quabevel.pro.lsp.api.DiagnosticExecutor;

import jakarta.inject.Inject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Debouncer {

    private static final Logger log = LoggerFactory.getLogger(Debouncer.class);
    private static final long DELAY_MILLIS = 300;

    private final ConcurrentHashMap<String, Entry> entries = new ConcurrentHashMap<>();
    private final Executor executor;
    private final Executor delayedExecutor;

    @Inject
    public Debouncer(@DiagnosticExecutor ExecutorService executor) {
        this(executor, CompletableFuture.delayedExecutor(DELAY_MILLIS, TimeUnit.MILLISECONDS, executor));
    }

    public Debouncer(Executor executor, Executor delayedExecutor) {
        this.executor = executor;
        this.delayedExecutor = delayedExecutor;
    }

    public void submit(String key, Runnable task) {
        while (true) {
            Entry entry = new Entry();
            // A successful insert means the key was idle, so this caller owns the new entry and
            // starts the task itself.
            Entry activeEntry = entries.putIfAbsent(key, entry);
            if (activeEntry == null) {
                execute(key, entry, task);
                return;
            }
            // runPending removes the entry while holding this same lock, so the check under the
            // lock stops a task from being stored on an entry that is no longer reachable and
            // would never run.
            synchronized (activeEntry) {
                // the active entry was removed meanwhile; try again with a fresh one
                if (entries.get(key) != activeEntry) {
                    continue;
                }
                // Overwrites any earlier pending task, so intermediate submissions are dropped.
                activeEntry.pending = task;
            }
            return;
        }
    }

    private void execute(String key, Entry entry, Runnable task) {
        executor.execute(() -> run(key, entry, task));
    }

    private void runPending(String key, Entry entry) {
        Runnable task;
        synchronized (entry) {
            task = entry.pending;
            entry.pending = null;
            if (task == null) {
                // Two-argument remove only deletes this exact entry, leaving alone a newer one
                // created for the same key.
                entries.remove(key, entry);
                return;
            }
        }
        run(key, entry, task);
    }

    private void run(String key, Entry entry, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException exception) {
            log.error("Debounced task failed for {}", key, exception);
        } finally {
            // Runs in finally so that a failing task still schedules the follow-up check;
            // otherwise the key would stay blocked and later submissions would never run.
            done(key, entry);
        }
    }

    private void done(String key, Entry entry) {
        delayedExecutor.execute(() -> runPending(key, entry));
    }

    private static final class Entry {
        private Runnable pending;
    }
}
