/*
 * Defines the kinds of content a message can hold as records behind one sealed interface: text,
 * reasoning, tool calls, compaction summaries and resources. Every part exposes content() for text
 * assembly. Kinds without their own text fall back to the empty default, and only TextPart can
 * report blank. ToolPart models a tool call moving from pending or running to a completed, denied
 * or error state; each step produces a new record with the output and state replaced.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public sealed interface Part {
    /**
     * Characters per token, used by the rough token estimate in ToolPart.
     */
    long APPROXIMATE_CHART_PER_TOKEN = 4;

    record TextPart(String content) implements Part {
        /**
         * Null content also counts as blank; every other part kind is never blank by default.
         */
        @Override public boolean isBlank() {
            return content == null || content.isBlank();
        }
    }

    record ReasoningPart(String content) implements Part {}
    record ToolPart(String toolCallId, String name, Map<String, Object> input, @Nonnull String output, ToolPartState state, @Nonnull String title, Map<String, Object> metadata) implements Part {
        /**
         * A null or blank title falls back to the tool name. Metadata becomes an immutable copy,
         * empty when null; Map.copyOf rejects null keys or values.
         */
        public ToolPart {
            title = (title == null || title.isBlank()) ? name : title;
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        }

        public ToolPart(String toolCallId, String name, Map<String, Object> input, @Nonnull String output, ToolPartState state, @Nonnull String title) {
            this(toolCallId, name, input, output, state, title, Map.of());
        }

        public ToolPart(String toolCallId, String name, Map<String, Object> input, @Nonnull String output, ToolPartState state) {
            this(toolCallId, name, input, output, state, name);
        }

        /**
         * Passing null or blank resets the title to the tool name through the compact constructor.
         */
        public ToolPart withTitle(@Nullable String title) {
            return new ToolPart(toolCallId, name, input, output, state, title, metadata);
        }

        public ToolPart withMetadata(Map<String, Object> metadata) {
            return new ToolPart(toolCallId, name, input, output, state, title, metadata);
        }

        /**
         * Instance transitions keep the id, name, input, title and metadata, and replace only the
         * output and state.
         */
        public ToolPart running() {
            return transition("Running...", ToolPartState.RUNNING);
        }

        public ToolPart completed(String output) {
            return transition(output, ToolPartState.COMPLETED);
        }

        /**
         * Unlike completed(String), this also replaces the title and metadata; a null title falls
         * back to the name.
         */
        public ToolPart completed(String output, @Nullable String title, Map<String, Object> metadata) {
            return new ToolPart(toolCallId, name, input, output, ToolPartState.COMPLETED, title, metadata);
        }

        public ToolPart denied() {
            return transition("Tool execution was denied by permission evaluator.", ToolPartState.DENIED);
        }

        public ToolPart error(String message) {
            return transition(message, ToolPartState.ERROR);
        }

        private ToolPart transition(String output, ToolPartState state) {
            return new ToolPart(toolCallId, name, input, output, state, title, metadata);
        }

        /**
         * Static factories start with the name as title and empty metadata.
         */
        public static ToolPart pending(String toolCallId, String name, Map<String, Object> input) {
            return new ToolPart(toolCallId, name, input, "Pending...", ToolPartState.PENDING);
        }

        public static ToolPart pending(String toolCallId, String name) {
            return pending(toolCallId, name, Map.of());
        }

        public static ToolPart running(String toolCallId, String name, Map<String, Object> input) {
            return new ToolPart(toolCallId, name, input, "Running...", ToolPartState.RUNNING);
        }

        public static ToolPart running(String toolCallId, String name) {
            return running(toolCallId, name, Map.of());
        }

        public static ToolPart completed(String toolCallId, String name, Map<String, Object> input, String output) {
            return new ToolPart(toolCallId, name, input, output, ToolPartState.COMPLETED);
        }

        public static ToolPart completed(String toolCallId, String name, String output) {
            return completed(toolCallId, name, Map.of(), output);
        }

        public static ToolPart denied(String toolCallId, String name, Map<String, Object> input) {
            return new ToolPart(toolCallId, name, input, "Tool execution was denied by permission evaluator.", ToolPartState.DENIED);
        }

        public static ToolPart denied(String toolCallId, String name) {
            return denied(toolCallId, name, Map.of());
        }

        public static ToolPart error(String toolCallId, String name, Map<String, Object> input, String message) {
            return new ToolPart(toolCallId, name, input, message, ToolPartState.ERROR);
        }

        public static ToolPart error(String toolCallId, String name, String message) {
            return error(toolCallId, name, Map.of(), message);
        }

        // The tool's output is the part's textual content
        @Override public String content() {
            return output();
        }

        public long approximateTokensNumber() {
            return approximateTokensNumber(APPROXIMATE_CHART_PER_TOKEN);
        }

        /**
         * Integer division truncates: a 10-character output at 4 characters per token gives 2. A
         * zero divisor throws ArithmeticException.
         */
        public long approximateTokensNumber(long approximateChartPerToken) {
            return output().length() / approximateChartPerToken;
        }

        /**
         * Only COMPLETED, DENIED and ERROR count as done; PENDING and RUNNING do not.
         */
        public boolean isCompleted() {
            return state() == ToolPartState.COMPLETED || state() == ToolPartState.DENIED || state() == ToolPartState.ERROR;
        }
    }

    /**
     * The flags are true/false for auto, true/true for overflow and false/false for manual. The
     * summary is not the part's content, so content() returns "".
     */
    record CompactionPart(boolean auto, boolean overflow, String tailStartId, @Nonnull String summary) implements Part {
        public static CompactionPart auto(String tailStartId, String summary) {
            return new CompactionPart(true, false, tailStartId, summary);
        }

        public static CompactionPart overflow(String tailStartId, String summary) {
            return new CompactionPart(true, true, tailStartId, summary);
        }

        public static CompactionPart manual(String tailStartId, String summary) {
            return new CompactionPart(false, false, tailStartId, summary);
        }
    }

    record ResourcePart(String uri, String name, String type, String content) implements Part {}

    /**
     * Stands in for a resource whose content was removed. Carries no content; its textual
     * placeholder is derived from the {@link #uri}.
     */
    record RemovedResourcePart(String uri) implements Part {
        @Override public String content() {
            return "[Resource removed: %s]".formatted(uri);
        }
    }

    /**
     * Records with a content component override this default through their accessor.
     */
    default String content() {
        return "";
    }

    default boolean isBlank() {
        return false;
    }
}
