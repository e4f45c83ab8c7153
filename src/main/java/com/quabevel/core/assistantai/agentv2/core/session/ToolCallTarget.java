/*
 * Builds a short path-like label from up to three arguments, always in the fixed key order and
 * never in the order of the input map.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** What a writing tool call acts on, for the audit record, read from its arguments. */
final class ToolCallTarget {

    /** The catalog tools address an item as project path, then path inside it, then item name. */
    private static final String[] TARGET_KEYS = {"projectPath", "path", "name"};

    private ToolCallTarget() {
    }

    /** The non-blank target arguments joined by "/", or null when the call names no target. */
    static @Nullable String of(Map<String, Object> input) {
        // Each value is stripped and loses its leading and trailing slashes, and empty results are
        // skipped. For example, projectPath "/sales/", path "q1" and name " report " give
        // "sales/q1/report", while a lone "/" adds nothing.
        String target = Stream.of(TARGET_KEYS)
                .map(input::get)
                .filter(Objects::nonNull)
                .map(value -> String.valueOf(value).strip())
                .map(value -> value.replaceAll("^/+|/+$", ""))
                .filter(value -> !value.isEmpty())
                .collect(Collectors.joining("/"));
        return target.isEmpty() ? null : target;
    }
}
