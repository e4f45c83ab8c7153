package com.quabevel.core.assistantai.agentv2.api;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Definition and description of tools made in a running integration.
 *
 * <p><strong>Tools never see the calling session's history.</strong>
 * Whether a tool talks to the model (ad-hoc through {@link ToolContext},
 * or a tool-less sub-session) or not, it does so with a fresh context
 * — only the parameters the model passed plus the instructions the
 * tool itself appends. If model-only data must reach the tool, the
 * model has to pass it as a parameter.
 *
 */
public sealed interface ToolDefinition
		permits
		ToolDefinition.Plain,
		ToolDefinition.Guarded {

	String name();

	String description();

	Map<String, Object> parameters();

	/** Type system supported by the model provider for function calling. */
	enum Type {
        /**
         * ToolParameters lowercases these names into JSON schema type strings, e.g. INTEGER
         * becomes "integer".
         */
        STRING, INTEGER, NUMBER, BOOLEAN, ARRAY, OBJECT
    }

	/**
	 * Permission key required to call the named tool with the given input,
	 * or empty when no permission is needed.
	 */
	Optional<String> permissionKey(String toolName, Map<String, Object> input);

	/** Simple {@link ToolDefinition} description for a function that can be called
	 * by the model. It will perform no intercepts to make permission requests. */
	static ToolDefinition of(String name, String description, Map<String, Object> parameters) {
		// Map.copyOf takes an immutable snapshot, so later changes to the caller's map do not
		// reach the definition. A null key or value throws NullPointerException.
		return new Plain(name, description, Map.copyOf(parameters));
	}

	/** Customized {@link ToolDefinition} description for a function that can be called
	 * by the model. This will perform a permission check supplied by the permissionKey. */
	static ToolDefinition guarded(
			String name, String description,
			Map<String, Object> parameters,
			Function<Map<String, Object>, String> permissionKey) {
		// Same snapshot rule as of; the permissionKey function is stored and runs on every
		// permissionKey call.
		return new Guarded(name, description, Map.copyOf(parameters), permissionKey);
	}

	static ToolParameters parametersBuilder() {
		// Returns a new builder each time; builders hold mutable state and are not shared.
		return new ToolParameters();
	}

	/** {@link ToolDefinition} for a function that can be called by the model
	 * with no permission handling. */
	record Plain(String name, String description, Map<String, Object> parameters) implements
			ToolDefinition {
		@Override
		public Optional<String> permissionKey(String toolName, Map<String, Object> input) {
			// A Plain tool never needs a permission, whatever the name or input.
			return Optional.empty();
		}

		@Override
		public String toString() {
			// Prints only the name, so the parameter schema stays out of log lines.
			return "ToolDefinition[name=%s]".formatted(name);
		}
	}

	/** {@link ToolDefinition} for a function that requires a permission check
	 * via permissionKey. */
	record Guarded(String name, String description, Map<String, Object> parameters, Function<Map<String, Object>, String> permissionKey) implements
			ToolDefinition {
		@Override
		public Optional<String> permissionKey(String toolName, Map<String, Object> input) {
			// Names match case-insensitively. Any other tool name gets no key, so one guard only
			// covers its own tool.
			if (!name.equalsIgnoreCase(toolName)) {
				return Optional.empty();
			}
			// A null from the function means no permission is needed for this input.
			return Optional.ofNullable(permissionKey.apply(input));
		}

		@Override
		public String toString() {
			return "ToolDefinition[name=%s]".formatted(name);
		}
	}
}
