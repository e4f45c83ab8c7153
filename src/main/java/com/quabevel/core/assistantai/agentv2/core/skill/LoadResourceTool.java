/*
 * Resolves the model's request for one skill resource. execute passes the path argument to find,
 * which splits the path at the first slash, looks up the skill name in the shared SkillRegistry
 * and reads the rest of the path as a key of that skill's resource map. A hit becomes an output
 * result titled with the path and carrying the resource text. A missing skill, a missing resource
 * and a path without any slash all give the same not-found error.
 */
package com.quabevel.core.assistantai.agentv2.core.skill;

import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolCallOverview;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;
import com.quabevel.core.assistantai.agentv2.core.Messages;

import java.util.Map;
import java.util.Optional;

/** {@code load_resource}: reads one resource of a skill, addressed as {@code <skill>/<resource>}. */
public class LoadResourceTool implements Tool {

    public static final String NAME = "load_resource";

    private final SkillRegistry registry;

    public LoadResourceTool(SkillRegistry registry) {
        this.registry = registry;
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public ToolDefinition definition() {
        return ToolDefinition.of(NAME,
                "Read a resource that a loaded skill lists, by its path <skill>/<resource>.",
                ToolDefinition.parametersBuilder()
                        .required("path", ToolDefinition.Type.STRING, "Resource path as the skill lists it, e.g. mermaid/flowchart")
                        .build());
    }

    @Override
    public ToolCallOverview overview(Map<String, Object> args) {
        // A call without a path argument is still described, with "a resource" standing in for the
        // path, so an incomplete call gets a readable label.
        return ToolCallOverview.of(Messages.describeResource(Tool.getString(args, "path").orElse("a resource")));
    }

    @Override
    public ToolResult execute(Map<String, Object> args, ToolContext context) {
        String path = Tool.requireString(args, "path");
        return find(path)
                .map(content -> ToolResult.output(Messages.resourceLoaded(path), content))
                .orElseGet(() -> ToolResult.error(Messages.resourceNotFound(path)));
    }

    private Optional<String> find(String path) {
        // Only the first slash splits, so "mermaid/flow/a" asks skill "mermaid" for resource
        // "flow/a": resource keys may hold slashes, but a skill whose name holds one can never be
        // reached.
        int slash = path.indexOf('/');
        if (slash < 0) {
            return Optional.empty();
        }
        // Optional.map turns the null from Map.get into an empty Optional, so an unknown resource
        // key ends in the not-found branch of execute.
        return registry.find(path.substring(0, slash))
                .map(SkillDefinition::resources)
                .map(resources -> resources.get(path.substring(slash + 1)));
    }
}
