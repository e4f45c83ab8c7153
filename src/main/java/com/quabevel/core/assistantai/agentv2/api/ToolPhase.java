package com.quabevel.core.assistantai.agentv2.api;

import java.time.Instant;

/**
 * Current status in the inner workflow of a running tool.
 *
 * <p>Streamed to the client and shown on the running tool's part, and
 * accumulated into the part's phases on completion (cancelled and failed
 * runs keep what they reached — a tool keeps going, displays what happened,
 * and decides what the model reads back).
 *
 *
 */
public interface ToolPhase {

    /** The step's identifier (e.g. {@code "inspectConfig"}). */
    String id();

    /**
     * The step's short human-readable label, displayed while the tool is
     * running.
     */
    String title();

    /**
     * When the current step was reached — carried on the event so
     * consumers see the tool's own timeline rather than arrival time.
     */
    Instant happenedAt();
}
