package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.List;
import java.util.Map;

/**
 * Stable return value of a tool's execution.
 * <p>
 * A tool's output is a plain string and is the LLM-facing representation. Metadata is optional
 * and carries internal information meant for consumption by other components of the system.
 * <p>
 * Outcomes without output (denied, error) are distinct variants.
 */
public interface ToolResult {

    /** Successful execution with stable string payload. */
    record Output(
            String text,
            String title,
            Map<String, Object> metadata)
            implements ToolResult {

        /**
         * Title is mandatory: a null or blank title throws, while text is not checked and may be
         * null.
         */
        public Output {
            if (title == null || title.isBlank()) {
                throw new QuabevelRuntimeException("A tool output must be titled");
            }
            // Stored metadata is never null and cannot be modified afterwards; Map.copyOf throws
            // on null keys or values.
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        }

        public Output(String text, String title) {
            this(text, title, Map.of());
        }
    }

    /** No output was produced because access was denied. */
    record Denied() implements ToolResult {}

    /** No output was produced because execution failed or could not be completed. */
    record Error(String message) implements ToolResult {}

    /**
     * Successful result whose payload is the given lines joined by newlines, with empty metadata.
     */
    static ToolResult output(String title, List<String> text) {
        // Lines are joined with "\n", e.g. ["a", "b"] gives "a\nb"; an empty list gives an empty
        // payload.
        return new Output(String.join("\n", text), title);
    }

    /**
     * Successful result with stable string payload and empty metadata.
     */
    static ToolResult output(String title, String text) {
        return new Output(text, title);
    }

    /**
     * Full successful result with stable string payload and explicit metadata.
     */
    static ToolResult output(String title, String text, Map<String, Object> metadata) {
        return new Output(text, title, metadata);
    }

    /**
     * Successful result with a placeholder payload and empty metadata.
     */
    static ToolResult empty(String title) {
        // Still an Output, so it counts as success and not as an Error or Denied outcome.
        return new Output("[No output]", title);
    }

    /**
     * Denied outcome.
     */
    static ToolResult denied() {
        return new Denied();
    }

    /**
     * Error outcome.
     */
    static ToolResult error(String message) {
        return new Error(message);
    }
}
