package com.quabevel.core.assistantai.agentv2.api;

/**
 * The event loop's signals. Sealed so switches over them are exhaustive.
 */
public sealed interface LoopSignal {

    /** Turn complete. */
    LoopSignal STOP = new Stop(StopReason.END_TURN);
    /** Turn ended at the model's output limit. */
    LoopSignal STOP_OUTPUT_LIMIT = new Stop(StopReason.OUTPUT_LIMIT);
    /** Model requested tools — proceed to process them. */
    LoopSignal TOOL_CALLS = new ToolCalls();
    /** Compact the context. */
    LoopSignal COMPACT = new Compact(false);
    /** Compact the context after an overflow. */
    LoopSignal COMPACT_OVERFLOW = new Compact(true);

    /** Static name of this signal. */
    String name();

    /** Reasons a turn stops. */
    enum StopReason {END_TURN, OUTPUT_LIMIT}

    /**
     * Records compare by value, so new Stop(StopReason.END_TURN) equals STOP. name() is fixed per
     * type, so both stop signals report "STOP"; tell them apart by reason.
     */
    record Stop(StopReason reason) implements LoopSignal {
        @Override public String name() {return "STOP";}
    }

    record ToolCalls() implements LoopSignal {
        @Override public String name() {return "TOOL_CALLS";}
    }

    /**
     * @param overflow true for {@link #COMPACT_OVERFLOW}, false for {@link #COMPACT}
     */
    record Compact(boolean overflow) implements LoopSignal {
        /**
         * Both compaction signals report "COMPACT"; only the overflow flag tells them apart.
         */
        @Override public String name() {return "COMPACT";}
    }
}
