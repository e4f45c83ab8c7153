/*
 * A record holding one skill, plus a builder that collects executables and named resources and
 * freezes them into unmodifiable copies at build time.
 */
package com.quabevel.core.assistantai.agentv2.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A skill the agent loads on demand with the {@code skill} tool: its instructions go to the model
 * then, its executables become callable, and its resources can be read with {@code load_resource}.
 */
public record SkillDefinition(String name, String description, String instructions,
                              List<Executable> executables, Map<String, String> resources) {

    /**
     * The name is fixed here; description and instructions stay empty text unless they are set.
     */
    public static Builder builder(String name) {
        return new Builder(name);
    }

    public static final class Builder {
        private final String name;
        private String description = "";
        private String instructions = "";
        private final List<Executable> executables = new ArrayList<>();
        /**
         * LinkedHashMap keeps resources in the order they were added; adding the same name again
         * replaces the content but keeps its first position.
         */
        private final Map<String, String> resources = new LinkedHashMap<>();

        private Builder(String name) {
            this.name = name;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder instructions(String instructions) {
            this.instructions = instructions;
            return this;
        }

        public Builder executable(Executable executable) {
            executables.add(executable);
            return this;
        }

        public Builder resource(String resourceName, String content) {
            resources.put(resourceName, content);
            return this;
        }

        public SkillDefinition build() {
            // Copies are taken, so changes made to the builder later never reach a skill already
            // built; List.copyOf also rejects a null executable.
            return new SkillDefinition(name, description, instructions, List.copyOf(executables),
                    Collections.unmodifiableMap(new LinkedHashMap<>(resources)));
        }
    }
}
