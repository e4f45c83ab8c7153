package com.quabevel.core.assistantai.agentv2.core.tool;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.core.question.AskQuestionTool;
import com.quabevel.core.assistantai.agentv2.core.skill.SkillSupport;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Resolves LLM-facing tools from runtime plugins and internal capabilities.
 *
 * <p>The registry enforces the {@link AgentConfig#allowsTool} operation-level ceiling when a config is set.
 */
public class ToolRegistry {
    /**
     * One instance shared by every registry, including those made by withPlugins.
     */
    private static final AskQuestionTool ASK_QUESTION_TOOL = new AskQuestionTool();

    private final List<AgentV2Plugin> plugins;
    private final SkillSupport skillSupport;
    private final List<Tool> extraTools;
    private final AgentConfig config;

    /**
     * Creates a {@code ToolRegistry} from a list of plugins with no extra tools and no permission ceiling.
     *
     * <p>Equivalent to {@code new ToolRegistry(plugins, skillSupport, List.of(), null)}.
     */
    public ToolRegistry(List<AgentV2Plugin> plugins, SkillSupport skillSupport) {
        this(plugins, skillSupport, List.of(), null);
    }

    /**
     * Creates a {@code ToolRegistry} from a list of plugins and a list of standalone tools, with
     * an optional permission ceiling.
     *
     * <p>Tools from plugins are returned via {@link #all()} after filtering. The
     * {@code extraTools} list contributes tools that are not bundled inside any plugin.
     *
     * <p>When {@code config} is non-null, each tool in {@link #all()} is filtered by
     * {@link AgentConfig#allowsTool(String)} against its name before being returned.
     * Pass {@code null} to skip permission checking.
     *
     * @param plugins      the plugins that contribute tools; may be empty but not {@code null}.
     * @param skillSupport the skill subsystem whose built-in tools are included.
     * @param extraTools   tools to add alongside plugin tools; {@code null} is treated as empty.
     * @param config       the agent config declaring the permission ceiling, or {@code null} to
     *                     skip permission filtering.
     */
    public ToolRegistry(List<AgentV2Plugin> plugins, SkillSupport skillSupport, List<Tool> extraTools, AgentConfig config) {
        // Stored as given, so later changes to the caller's list show up in all(). withPlugins
        // copies its list instead.
        this.plugins = plugins;
        this.skillSupport = skillSupport;
        // Copied once, so the standalone tools are fixed for this registry and its withPlugins
        // successors.
        this.extraTools = extraTools == null ? List.of() : List.copyOf(extraTools);
        this.config = config;
    }

    /**
     * Returns a new {@code ToolRegistry} backed by {@code newPlugins} while preserving all other
     * state (skill support, extra tools, permission ceiling) from the current instance.
     *
     * @param newPlugins the plugins to activate; replaces the current plugin list entirely.
     * @return a new registry with the updated plugin list and all other state unchanged.
     */
    public ToolRegistry withPlugins(List<AgentV2Plugin> newPlugins) {
        return new ToolRegistry(List.copyOf(newPlugins), skillSupport, extraTools, config);
    }

    /**
     * Resolves the {@link Tool} with the given name from all registered tools.
     *
     * @param name the tool name to look up.
     * @return the matching tool, or empty if no registered tool has that name.
     */
    public Optional<Tool> find(String name) {
        // Rebuilds all() on each lookup. A tool removed by the ceiling is not found. On a name
        // clash the earliest source wins.
        return all().stream()
            .filter(t -> t.name().equals(name))
            .findFirst();
    }

    /**
     * Returns all registered tools, after folding in skill tools, the ask-question tool, extra
     * standalone tools, and plugin tools, and filtering by the permission ceiling.
     *
     * @return the complete list of tools available to the agent; never {@code null}.
     */
    public List<Tool> all() {
        // The order decides which tool find() returns on a name clash: skill tools first, then
        // ask-question, extra tools, and plugin tools last.
        var tools = Stream.of(
                skillSupport.tools().stream(),
                Stream.of(ASK_QUESTION_TOOL),
                extraTools.stream(),
                plugins.stream()
                    .flatMap(p -> p.tools()
                        .stream()))
            .<Tool>flatMap(s -> s);

        // With a null config every tool passes. Otherwise each tool is checked by name against
        // allowsTool on every call.
        return tools
            .filter(tool -> config == null ||
                config.allowsTool(tool.name()))
            .toList();
    }
}
