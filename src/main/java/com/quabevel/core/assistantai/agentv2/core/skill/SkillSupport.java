/*
 * Builds what skills add to a run from one SkillRegistry: a system-prompt block listing the
 * skills, ALLOW rules for the two skill tools, and those tools themselves. When the model calls
 * the inner SkillTool with a name, it gets a SkillToolResult holding the skill's executables and
 * its instructions. The instructions are followed by resource paths in the exact
 * <skill>/<resource> form that LoadResourceTool splits. Each public method returns empty lists
 * when the registry is empty, so a run without skills gets no prompt text, rules or tools.
 */
package com.quabevel.core.assistantai.agentv2.core.skill;

import com.quabevel.core.assistantai.agentv2.api.Executable;
import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.core.Messages;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Progressive skill loading for one run: the system prompt lists the skills by name and
 * description only; the {@code skill} tool loads one, which sends its instructions to the model
 * and makes its executables callable; {@code load_resource} reads the skill's resources.
 */
public class SkillSupport {

    public static final String SKILL_TOOL = "skill";

    private final SkillRegistry registry;
    private final LoadResourceTool loadResourceTool;
    /**
     * Created once per SkillSupport. As an inner class it reads this object's registry, so its
     * enum of names and its lookups match the listing.
     */
    private final SkillTool skillTool = new SkillTool();

    public SkillSupport(SkillRegistry registry, LoadResourceTool loadResourceTool) {
        this.registry = registry;
        this.loadResourceTool = loadResourceTool;
    }

    /** A skill activated again, e.g. one already loaded earlier in the session. */
    public record ActivatedSkill(String name, List<Executable> executables) {}

    public List<String> systemPromptBlocks() {
        // With no skills the method returns no block at all, rather than a heading over an empty
        // list.
        if (registry.all().isEmpty()) {
            return List.of();
        }
        String listing = registry.all().stream()
                .map(s -> "- `%s`: %s".formatted(s.name(), s.description()))
                .collect(Collectors.joining("\n"));
        // A trailing backslash in the text block joins the two sentence lines into one, and the
        // block itself ends with a newline.
        return List.of("""
                ## Skills

                Load a skill with the `%s` tool before working in its area; it gives you its instructions \
                and tools. Skills:
                %s
                """.formatted(SKILL_TOOL, listing));
    }

    /** Loading skills and their resources needs no confirmation. */
    public List<PermissionRule> permissions() {
        if (registry.all().isEmpty()) {
            return List.of();
        }
        // Both rules use the same constants the tools return from name(), so they match exactly
        // the tools that tools() offers.
        return List.of(new PermissionRule(SKILL_TOOL, PermissionRule.PermissionType.ALLOW),
                new PermissionRule(LoadResourceTool.NAME, PermissionRule.PermissionType.ALLOW));
    }

    /** No skill tools when no plugin offers a skill. */
    public List<Tool> tools() {
        // Returns the same empty-or-both pattern as permissions(), so a tool is never offered
        // without its ALLOW rule.
        return registry.all().isEmpty() ? List.of() : List.of(skillTool, loadResourceTool);
    }

    /** The named skills that still exist, in the given order; unknown names are skipped. */
    public List<ActivatedSkill> preactivatedSkills(List<String> names) {
        // Flat-mapping over Optional.stream drops names the registry no longer has. A name given
        // twice stays twice in the result.
        return names.stream()
                .flatMap(name -> registry.find(name).stream())
                .map(s -> new ActivatedSkill(s.name(), s.executables()))
                .toList();
    }

    private static String skillText(SkillDefinition skill) {
        // The instructions come first. Resource paths follow in the iteration order of the skill's
        // resources map, so a skill "mermaid" with the resource "flowchart" gains the line "-
        // mermaid/flowchart".
        StringBuilder text = new StringBuilder(skill.instructions());
        if (!skill.resources().isEmpty()) {
            text.append("\n\nResources (read with `").append(LoadResourceTool.NAME).append("`):\n");
            skill.resources().keySet().forEach(r -> text.append("- ").append(skill.name()).append('/').append(r).append('\n'));
        }
        return text.toString();
    }

    private class SkillTool implements Tool {

        @Override
        public String name() {
            return SKILL_TOOL;
        }

        @Override
        public ToolDefinition definition() {
            // The name parameter is an enum of the registered names, recomputed on each call, so
            // the model can only choose skills that exist.
            return ToolDefinition.of(SKILL_TOOL,
                    "Load a skill by name: returns its instructions and makes its tools available.",
                    ToolDefinition.parametersBuilder()
                            .requiredEnum("name", "Name of the skill to load",
                                    registry.all().stream().map(SkillDefinition::name).toList())
                            .build());
        }

        @Override
        public ToolCallOverview overview(Map<String, Object> args) {
            // Without a name argument the description is built with "a" in its place.
            return ToolCallOverview.of(Messages.describeSkill(Tool.getString(args, "name").orElse("a")));
        }

        @Override
        public ToolResult execute(Map<String, Object> args, ToolContext context) {
            String name = Tool.requireString(args, "name");
            // The type witness makes the mapped value a ToolResult; otherwise map would infer
            // SkillToolResult, and the error from orElseGet would not fit.
            return registry.find(name)
                    .<ToolResult>map(s -> new SkillToolResult(s.name(), s.executables(), skillText(s)))
                    .orElseGet(() -> ToolResult.error(Messages.skillNotFound(name)));
        }
    }
}
