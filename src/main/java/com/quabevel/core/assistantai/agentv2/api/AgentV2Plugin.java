package com.quabevel.core.assistantai.agentv2.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The V2 plugin contract: a named bundle of everything one capability adds to an
 * agent session, declared as data.
 */
public interface AgentV2Plugin {

    /** Plugin id. */
    String id();

    /** Tools this plugin registers. */
    default List<Tool> tools() {
        // Every section defaults to empty, so a plugin that implements only id contributes nothing
        // else.
        return List.of();
    }

    /** Prompt fragments this plugin contributes. */
    default List<String> instructions() {
        return List.of();
    }

    /** Skills this plugin provides. */
    default List<SkillDefinition> skills() {
        return List.of();
    }

    /** Permission rules this plugin declares. */
    default List<PermissionRule> permissionRules() {
        return List.of();
    }

    /** Subagent configs declared by this plugin. */
    default List<AgentConfig> subagents() {
        return List.of();
    }

    /** Start a plugin definition with the given id. */
    static Builder builder(String id) {
        return new Builder(id);
    }

    /**
     * Fluent definition of one capability. Every section is optional; the built
     * {@link AgentV2Plugin} carries defensive copies of each.
     */
    final class Builder {
        /**
         * Repeated calls to a section append to it and never replace it. Duplicates are kept in
         * call order.
         */
        private final String id;
        private final List<Tool> tools = new ArrayList<>();
        private final List<String> instructions = new ArrayList<>();
        private final List<SkillDefinition> skills = new ArrayList<>();
        private final List<PermissionRule> permissionRules = new ArrayList<>();
        private final List<AgentConfig> subagents = new ArrayList<>();

        private Builder(String id) {
            this.id = id;
        }

        public Builder tools(Tool... tools) {
            // The varargs overloads reject null elements at once through List.of. Null elements
            // given through the list overloads are only rejected at build, by List.copyOf.
            this.tools.addAll(List.of(tools));
            return this;
        }

        public Builder tools(List<Tool> tools) {
            this.tools.addAll(tools);
            return this;
        }

        public Builder instructions(String... instructions) {
            this.instructions.addAll(List.of(instructions));
            return this;
        }

        public Builder instructions(List<String> instructions) {
            this.instructions.addAll(instructions);
            return this;
        }

        public Builder skills(SkillDefinition... skills) {
            this.skills.addAll(List.of(skills));
            return this;
        }

        public Builder skills(List<SkillDefinition> skills) {
            this.skills.addAll(skills);
            return this;
        }

        public Builder permissionRules(PermissionRule... rules) {
            this.permissionRules.addAll(List.of(rules));
            return this;
        }

        public Builder permissionRules(List<PermissionRule> rules) {
            this.permissionRules.addAll(rules);
            return this;
        }

        public Builder subagents(AgentConfig... subagents) {
            this.subagents.addAll(List.of(subagents));
            return this;
        }

        public Builder subagents(List<AgentConfig> subagents) {
            this.subagents.addAll(subagents);
            return this;
        }

        public AgentV2Plugin build() {
            // Each build copies the current lists. The builder can be reused, and later additions
            // do not change plugins already built. The id is not validated.
            return new Impl(this);
        }

        private record Impl(
            String id,
            List<Tool> tools,
            List<String> instructions,
            List<SkillDefinition> skills,
            List<PermissionRule> permissionRules,
            List<AgentConfig> subagents) implements AgentV2Plugin {

            Impl(Builder b) {
                this(
                    b.id,
                    List.copyOf(b.tools),
                    List.copyOf(b.instructions),
                    List.copyOf(b.skills),
                    List.copyOf(b.permissionRules),
                    List.copyOf(b.subagents));
            }
        }
    }
}
