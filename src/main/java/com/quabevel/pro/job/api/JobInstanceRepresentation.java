/*
 * Immutable view of one run, with its descriptor, state and times.
 */
package com.quabevel.pro.job.api;

import java.time.Instant;

import lombok.Value;

/**
 * A snapshot of one job run.
 */
@Value
public class JobInstanceRepresentation {

    JobDescriptorId descriptorId;
    State state;
    Instant createdOn;
    Instant updatedOn;

    public enum State {
        RUNNING(true),
        SUCCEEDED(false),
        FAILED(false),
        ABORTED(false);

        /**
         * True only for RUNNING; runs in that state are never trimmed from the history.
         */
        public final boolean isProgress;

        State(boolean isProgress) {
            this.isProgress = isProgress;
        }
    }
}
