/*
 * Describes work for the lifecycle manager without running it. Instances are immutable. The
 * factories set exactly one of runnable and runnableClass, and withDuration copies a task with new
 * timing.
 */
package com.quabevel.pro.common.lifecycle;

import java.time.Duration;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * A named unit of work. A local task runs the given runnable on this node; a distributed task
 * names a class, so whichever node runs it gets its own instance from the injector. The delays
 * matter for repeated tasks; a task without a period runs once.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class Task {
    String name;
    @Nullable
    Runnable runnable;
    @Nullable
    Class<? extends Runnable> runnableClass;
    Duration initialDelay;
    @Nullable
    Duration period;

    public static Task local(String name, Runnable runnable) {
        // Starts with no delay and no period.
        return new Task(name, runnable, null, Duration.ZERO, null);
    }

    public static Task distributed(String name, Class<? extends Runnable> runnableClass) {
        return new Task(name, null, runnableClass, Duration.ZERO, null);
    }

    /**
     * Returns a new task and leaves this one unchanged; passing a null period keeps it a one-off.
     */
    public Task withDuration(Duration initialDelay, Duration period) {
        return new Task(name, runnable, runnableClass, initialDelay, period);
    }
}
