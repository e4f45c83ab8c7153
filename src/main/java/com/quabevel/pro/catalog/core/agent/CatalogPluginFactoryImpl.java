/*
 * Assembles a new CatalogPlugin on every create call. Six tools sharing the injected
 * AgentCatalogService and one workspace config become executables of a single skill, and each tool
 * also gets a permission rule keyed by its name. The rule type follows the tool's own writes()
 * flag, ASK or ALLOW, so no tool is listed by hand. The instruction text names tools through their
 * name constants, so it stays in step when a tool is renamed.
 */
package com.quabevel.pro.catalog.core.agent;

import com.quabevel.core.assistantai.agentv2.api.PermissionRule;
import com.quabevel.core.assistantai.agentv2.api.SkillDefinition;
import com.quabevel.core.assistantai.agentv2.api.Tool;
import com.quabevel.pro.catalog.api.agent.CatalogPlugin;
import com.quabevel.pro.catalog.api.agent.CatalogPluginFactory;
import com.quabevel.pro.catalog.core.agent.services.AgentCatalogService;
import com.quabevel.pro.catalog.core.agent.tools.CatalogSearchTool;
import com.quabevel.pro.catalog.core.agent.tools.CreateCatalogItemTool;
import com.quabevel.pro.catalog.core.agent.tools.CreateProjectTool;
import com.quabevel.pro.catalog.core.agent.tools.DeleteCatalogItemTool;
import com.quabevel.pro.catalog.core.agent.tools.GetEntityDetailsTool;
import com.quabevel.pro.catalog.core.agent.tools.ListCatalogTool;

import jakarta.inject.Inject;

import java.util.List;

/**
 * Builds the catalog plugin: one loadable {@code catalog} skill with the catalog tools. Reading is
 * allowed; a tool that writes asks the user first.
 */
public class CatalogPluginFactoryImpl implements CatalogPluginFactory {

    /**
     * Formatted once at class load; the three %s markers fill in order with the search, list and
     * details names, and the trailing backslash joins two source lines into one.
     */
    private static final String INSTRUCTIONS = """
            ## Catalog
            - The catalog holds the user's projects with their SQL and CSL files and folders.
            - Use `%s` to find items by keywords and `%s` to browse a location; read an item with `%s` before \
            changing or explaining it.
            - Create projects and items only when the user asks for it; deleting always needs the user's explicit request.
            """.formatted(CatalogSearchTool.CATALOG_SEARCH_TOOL_NAME, ListCatalogTool.LIST_CATALOG_TOOL_NAME,
            GetEntityDetailsTool.GET_ENTITY_DETAILS_TOOL_NAME);

    private final AgentCatalogService catalogService;

    @Inject
    public CatalogPluginFactoryImpl(AgentCatalogService catalogService) {
        this.catalogService = catalogService;
    }

    @Override
    public CatalogPlugin create(boolean supportsWorkspaces) {
        // One flag feeds both fields, so project hub support always follows workspace support.
        CatalogWorkspaceConfig config = new CatalogWorkspaceConfig(supportsWorkspaces, supportsWorkspaces);
        // This order is kept both as the skill's executable order and as the rule order.
        List<Tool> tools = List.of(
                new CatalogSearchTool(catalogService, config),
                new ListCatalogTool(catalogService, config),
                new GetEntityDetailsTool(catalogService, config),
                new CreateProjectTool(catalogService, config),
                new CreateCatalogItemTool(catalogService, config),
                new DeleteCatalogItemTool(catalogService, config));
        SkillDefinition.Builder skill = SkillDefinition.builder("catalog")
                .description("Browse, search, read, create and delete projects and items of the catalog")
                .instructions(INSTRUCTIONS);
        tools.forEach(skill::executable);
        List<PermissionRule> rules = tools.stream()
                .map(t -> new PermissionRule(t.name(),
                        t.writes() ? PermissionRule.PermissionType.ASK : PermissionRule.PermissionType.ALLOW))
                .toList();
        return new Plugin(List.of(skill.build()), rules);
    }

    private record Plugin(List<SkillDefinition> skills, List<PermissionRule> permissionRules) implements CatalogPlugin {
        @Override
        public String id() {
            // Fixed id, the same text as the skill name.
            return "catalog";
        }
    }
}
