/*
 * Declares three ways to time a start-up step: a bare message, an action, or an action with a
 * result. NOOP records nothing and just runs the action or returns its value.
 */
package com.quabevel.amppersonal.rest.profiler;

import java.util.function.Supplier;

/**
 * Times start-up phases. The program starts with NOOP, which only runs the given actions.
 */
public interface Profiler {

    Profiler NOOP = new Profiler() {
        @Override
        public void profile(final String message) {
            // nothing is recorded
        }

        @Override
        public void profile(final String name, final Runnable action) {
            action.run();
        }

        @Override
        public <T> T profile(final String name, final Supplier<T> action) {
            return action.get();
        }
    };

    void profile(String message);

    void profile(String name, Runnable action);

    <T> T profile(String name, Supplier<T> action);
}
