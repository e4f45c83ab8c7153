/*
 * Starts the background work of every bound Lifecycle when Dropwizard starts the server and stops
 * it when the server stops. start creates the scheduler and hands each lifecycle's optional start
 * task and repeated task to schedule. schedule picks one-shot or fixed-delay timing by whether the
 * task has a period. Each run goes through guarded, which resolves the runnable at run time and
 * logs a failure instead of letting it escape.
 */
package com.quabevel.amppersonal.rest.managed;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.common.lifecycle.Task;
import com.google.inject.Inject;
import com.google.inject.Injector;

import io.dropwizard.lifecycle.Managed;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the start tasks of every registered {@link Lifecycle} when the server starts and schedules their repeated
 * tasks. This program runs on one node, so a distributed task runs here too, on an instance from the injector.
 */
public class LifecycleManager implements Managed {
    private static final Logger log = LoggerFactory.getLogger(LifecycleManager.class);

    private final Set<Lifecycle> lifecycles;
    private final Injector injector;
    /**
     * Null until start runs, which is why stop does nothing when start never ran.
     */
    private ScheduledExecutorService scheduler;

    @Inject
    public LifecycleManager(final Set<Lifecycle> lifecycles, final Injector injector) {
        this.lifecycles = lifecycles;
        this.injector = injector;
    }

    @Override
    public void start() {
        // Two virtual threads named lifecycle-0, lifecycle-1 and so on; a third task due at the
        // same moment waits for a free thread.
        scheduler = Executors.newScheduledThreadPool(2, Thread.ofVirtual().name("lifecycle-", 0).factory());
        for (final var lifecycle : lifecycles) {
            lifecycle.onStartTask().ifPresent(this::schedule);
            lifecycle.repeatedTask().ifPresent(this::schedule);
        }
    }

    @Override
    public void stop() {
        if (scheduler != null) {
            // Interrupts running tasks and drops pending and repeating ones without waiting for
            // them to end.
            scheduler.shutdownNow();
        }
    }

    private void schedule(final Task task) {
        final Runnable body = guarded(task);
        final long initialDelay = task.getInitialDelay().toMillis();
        if (task.getPeriod() == null) {
            scheduler.schedule(body, initialDelay, TimeUnit.MILLISECONDS);
        } else {
            // Fixed delay counts from the end of a run. With initial delay 5 s, period 60 s and a
            // run that takes 10 s, runs start at 5 s and then at 75 s.
            scheduler.scheduleWithFixedDelay(body, initialDelay, task.getPeriod().toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    // A failing run is logged and does not cancel later runs of a repeated task.
    private Runnable guarded(final Task task) {
        return () -> {
            try {
                // The runnable is looked up on every run, so an injector failure is caught and
                // logged below like a task failure.
                final Runnable runnable = task.getRunnable() != null ? task.getRunnable() : injector.getInstance(task.getRunnableClass());
                runnable.run();
            } catch (RuntimeException e) {
                log.error("Task '{}' failed", task.getName(), e);
            }
        };
    }
}
