/*
 * Builds a SkillSupport over one plugin whose only skill, things, holds the LIST executable and a
 * guide resource, and calls the skill and load_resource tools it exposes directly with a null
 * ToolContext. It checks what loading hands over, lookup of resources by skill/resource paths,
 * re-activation from earlier skill names, and that a registry without plugins offers no tools,
 * permissions or prompt blocks.
 */
package com.quabevel.core.assistantai.agentv2.core.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.Executable;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.core.assistantai.agentv2.api.ToolContext;
import com.quabevel.core.assistantai.agentv2.api.ToolResult;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SkillSupportTest {

    /**
     * Asserts compare executables against this one instance.
     */
    private static final Executable LIST = new Executable() {
        @Override
        public String name() {
            return "list_things";
        }

        @Override
        public ToolResult execute(Map<String, Object> params, ToolContext context) {
            return ToolResult.output("Things", "a, b");
        }
    };

    private final SkillSupport support = support(AgentV2Plugin.builder("p").skills(
            SkillDefinition.builder("things").description("Work with things").instructions("Use list_things.")
                    .executable(LIST).resource("guide", "How to list.").build()).build());

    /**
     * The registry and the LoadResourceTool share one SkillRegistry; called with no plugins, it
     * yields an empty registry.
     */
    private static SkillSupport support(AgentV2Plugin... plugins) {
        var registry = new SkillRegistry(List.of(plugins));
        return new SkillSupport(registry, new LoadResourceTool(registry));
    }

    private Tool tool(String name) {
        // orElseThrow fails the test when SkillSupport offers no tool by that name.
        return support.tools().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void loadingASkillHandsOverItsExecutablesAndInstructions() {
        var result = assertInstanceOf(SkillToolResult.class, tool("skill").execute(Map.of("name", "things"), null));

        assertEquals("things", result.skillName());
        assertEquals(List.of(LIST), result.executables());
        assertTrue(result.text().startsWith("Use list_things."));
        assertTrue(result.text().contains("- things/guide"));
        // An unknown skill name is answered with an Error result, not an exception.
        assertInstanceOf(ToolResult.Error.class, tool("skill").execute(Map.of("name", "nope"), null));
        assertTrue(support.systemPromptBlocks().getFirst().contains("- `things`: Work with things"));
    }

    @Test
    void loadResourceReadsAResourceOfASkillByPath() {
        assertEquals(new ToolResult.Output("How to list.", "Read things/guide"),
                tool("load_resource").execute(Map.of("path", "things/guide"), null));
        assertEquals(new ToolResult.Error("things/other not found"),
                tool("load_resource").execute(Map.of("path", "things/other"), null));
        // A path with no skill part is reported not found, named as given.
        assertEquals(new ToolResult.Error("guide not found"),
                tool("load_resource").execute(Map.of("path", "guide"), null));
    }

    @Test
    void skillsLoadedEarlierAreActivatedAgainAndWithoutSkillsNothingIsOffered() {
        // gone names no registered skill and is skipped, so only things is activated.
        var activated = support.preactivatedSkills(List.of("gone", "things"));
        assertEquals(1, activated.size());
        assertEquals(List.of(LIST), activated.getFirst().executables());

        var none = support();
        assertEquals(List.of(), none.tools());
        assertEquals(List.of(), none.permissions());
        assertEquals(List.of(), none.systemPromptBlocks());
    }
}
