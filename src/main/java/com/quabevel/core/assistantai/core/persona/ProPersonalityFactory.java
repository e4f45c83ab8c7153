/*
 * Serves one fixed voice: every caller, whether the current one or a named user, resolves to FORGE
 * without any user lookup. The prompt is the FORGE instruction followed by a
 * platform-documentation section, and four plugins are offered in a fixed order. The catalog and
 * database plugins are built once in the constructor. Because the class is a Guice singleton,
 * every request shares those instances.
 */
package com.quabevel.core.assistantai.core.persona;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.MermaidPlugin;
import com.quabevel.core.assistantai.core.agent.database.DatabasePlugin;
import com.quabevel.core.assistantai.core.agent.database.DatabasePluginFactory;
import com.quabevel.core.assistantai.core.agent.web.WebAccessPlugin;
import com.quabevel.pro.catalog.api.agent.CatalogPlugin;
import com.quabevel.pro.catalog.api.agent.CatalogPluginFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

@Singleton
public class ProPersonalityFactory implements PersonalityFactory {
    /**
     * The tool name is filled in once at class load, and the section is appended after the persona
     * instruction.
     */
    private static final String PLATFORM_DOCUMENTATION_INSTRUCTIONS = """
        ### Platform documentation
        If you need up-to-date platform-specific documentation (functions, syntax,
        behaviour), use `%s` instead of guessing.
        """.formatted("web_search");

    private final CatalogPlugin catalog;
    private final DatabasePlugin database;
    private final MermaidPlugin mermaid;
    private final WebAccessPlugin assistantAi;

    @Inject
    public ProPersonalityFactory(CatalogPluginFactory catalogPluginFactory,
                                 DatabasePluginFactory databaseFactory,
                                 MermaidPlugin mermaid,
                                 WebAccessPlugin assistantAi) {
        // Both plugins are built here with the flag false, whereas TeamPersonalityFactory passes
        // true. plugins() returns these same instances on every call.
        this.catalog = catalogPluginFactory.create(false);
        this.database = databaseFactory.create(false);
        this.mermaid = mermaid;
        this.assistantAi = assistantAi;
    }

    @Override
    public AssistantPersonality resolve() {
        return AssistantPersonality.FORGE;
    }

    @Override
    public AssistantPersonality resolveFor(String userId) {
        // The userId is ignored, so every user gets FORGE.
        return AssistantPersonality.FORGE;
    }

    @Override
    public List<String> instructions() {
        // FORGE.instructions() returns an immutable List.of list, so it is copied into an
        // ArrayList first; calling add on it directly would throw.
        List<String> instructions = new ArrayList<>(AssistantPersonality.FORGE.instructions());
        instructions.add(PLATFORM_DOCUMENTATION_INSTRUCTIONS);
        // Returns an unmodifiable list holding [FORGE instruction, documentation section].
        return List.copyOf(instructions);
    }

    @Override
    public List<AgentV2Plugin> plugins() {
        // The order is catalog, database, diagram, then web access. List.of rejects a null
        // element, so every injected plugin must be non-null.
        return List.of(catalog, database, mermaid, assistantAi);
    }
}
