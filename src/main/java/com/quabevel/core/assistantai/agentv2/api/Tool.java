/*
 * Adds a definition to Executable, plus static readers for the loosely typed JSON argument map.
 * Every reader treats a missing key and a null value alike, and the Optional readers return empty
 * for types they do not handle.
 */
package com.quabevel.core.assistantai.agentv2.api;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An {@link Executable} the model can call by name: it describes itself with a {@link ToolDefinition}.
 * The static helpers read the JSON arguments the model sent.
 */
public interface Tool extends Executable {

    ToolDefinition definition();

    /** A non-null argument as text; numbers and booleans are turned into their text. */
    static Optional<String> getString(Map<String, Object> args, String key) {
        // String.valueOf turns 42 into "42" and true into "true".
        return Optional.ofNullable(args.get(key)).map(String::valueOf);
    }

    /** A required, non-blank text argument. */
    static String requireString(Map<String, Object> args, String key) {
        // Whitespace-only text counts as missing, so "  " throws just like an absent key.
        return getString(args, key)
                .filter(value -> !value.isBlank())
                .orElseThrow(() -> new QuabevelRuntimeException("Missing required argument '%s'".formatted(key)));
    }

    /** A whole-number argument; JSON numbers and numeric text are accepted. */
    static Optional<Long> getInteger(Map<String, Object> args, String key) {
        // case null is needed because a pattern switch on a null value would otherwise throw.
        return switch (args.get(key)) {
            case null -> Optional.empty();
            case Number number -> Optional.of(number.longValue());
            // Numbers are truncated by longValue, so 2.7 gives 2; text is stripped first, so " 12
            // " gives 12; non-numeric text throws through parseLong.
            case String text when !text.isBlank() -> Optional.of(parseLong(key, text.strip()));
            default -> Optional.empty();
        };
    }

    static Optional<Boolean> getBoolean(Map<String, Object> args, String key) {
        return switch (args.get(key)) {
            case null -> Optional.empty();
            case Boolean flag -> Optional.of(flag);
            // parseBoolean is true only for "true" in any letter case, so "yes" gives false rather
            // than empty.
            case String text when !text.isBlank() -> Optional.of(Boolean.parseBoolean(text.strip()));
            default -> Optional.empty();
        };
    }

    /** A list argument as texts; a single text counts as a list of one. */
    static Optional<List<String>> getStringList(Map<String, Object> args, String key) {
        return switch (args.get(key)) {
            case null -> Optional.empty();
            // Null elements are dropped and the rest are turned into text: [1, null, "a"] gives
            // ["1", "a"].
            case List<?> list -> Optional.of(list.stream().filter(v -> v != null).map(String::valueOf).toList());
            case String text -> Optional.of(List.of(text));
            default -> Optional.empty();
        };
    }

    private static long parseLong(String key, String text) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            // Keeps the NumberFormatException as the cause and names both the key and the text
            // that failed to parse.
            throw new QuabevelRuntimeException("Argument '%s' must be a whole number, got '%s'".formatted(key, text), e);
        }
    }
}
