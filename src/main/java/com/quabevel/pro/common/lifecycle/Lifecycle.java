/*
 * Lets components opt into start-up work, repeated work, or both.
 */
package com.quabevel.pro.common.lifecycle;

import java.util.Optional;

/**
 * A component with work to run once at start and/or periodically. Members of the Lifecycle set
 * are run by the application's lifecycle manager.
 */
public interface Lifecycle {

    /**
     * Both methods default to empty, so an implementation overrides only the tasks it has.
     */
    default Optional<Task> onStartTask() {
        return Optional.empty();
    }

    default Optional<Task> repeatedTask() {
        return Optional.empty();
    }
}
