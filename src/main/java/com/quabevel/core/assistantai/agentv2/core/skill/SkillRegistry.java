/*
 * Builds a name index of every plugin's skills once, at construction, and serves the snapshots and
 * name lookups that the skill tools rely on for the rest of the run.
 */
package com.quabevel.core.assistantai.agentv2.core.skill;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The skills of a run's plugins by name; a later plugin's skill replaces an earlier one of the same name. */
public class SkillRegistry {

    private final Map<String, SkillDefinition> skills = new LinkedHashMap<>();

    public SkillRegistry(List<AgentV2Plugin> plugins) {
        // Plugins are read in list order. A later put replaces the value, but LinkedHashMap keeps
        // the key's first insertion position, so a replaced skill keeps its original place in
        // listings.
        plugins.stream().flatMap(p -> p.skills().stream()).forEach(s -> skills.put(s.name(), s));
    }

    public List<SkillDefinition> all() {
        // Returns an unmodifiable copy, so callers cannot change the registry.
        return List.copyOf(skills.values());
    }

    public Optional<SkillDefinition> find(String name) {
        return Optional.ofNullable(skills.get(name));
    }
}
