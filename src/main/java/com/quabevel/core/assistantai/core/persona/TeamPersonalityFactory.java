/*
 * Chooses the voice from the user's role and serves the matching prompt and plugins. Both resolve
 * paths end in personalityOf: CONSUMER gets GUIDE, while any other role, or no role, gets FORGE.
 * LEGACY is never returned. instructions() and plugins() each call resolve() again, so each call
 * looks up the current user afresh and reflects the caller at that moment.
 */
package com.quabevel.core.assistantai.core.persona;

import com.quabevel.core.assistantai.agentv2.api.AgentV2Plugin;
import com.quabevel.core.assistantai.agentv2.api.MermaidPlugin;
import com.quabevel.core.assistantai.core.agent.database.DatabasePlugin;
import com.quabevel.core.assistantai.core.agent.database.DatabasePluginFactory;
import com.quabevel.core.assistantai.core.agent.web.WebAccessPlugin;
import com.quabevel.pro.catalog.api.agent.CatalogPlugin;
import com.quabevel.pro.catalog.api.agent.CatalogPluginFactory;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.team.semantic.api.AutonomousSemanticLayerPlugin;
import com.quabevel.team.semantic.api.SemanticLayerPlugin;
import com.google.inject.Inject;

import java.util.List;

/**
 * Unlike ProPersonalityFactory, this class has no scope annotation, so its plugin instances belong
 * to whichever factory instance Guice injects.
 */
public class TeamPersonalityFactory implements PersonalityFactory {

    private final UserClientService userClientService;
    private final SemanticLayerPlugin semanticLayer;
    private final AutonomousSemanticLayerPlugin autonomousSemanticLayerPlugin;
    private final CatalogPlugin catalog;
    private final DatabasePlugin database;
    private final MermaidPlugin mermaid;
    private final WebAccessPlugin webAccess;

    @Inject
    public TeamPersonalityFactory(UserClientService userClientService,
                                  SemanticLayerPlugin semanticLayer,
                                  CatalogPluginFactory catalogPluginFactory,
                                  DatabasePluginFactory databaseFactory,
                                  MermaidPlugin mermaid,
                                  WebAccessPlugin webAccess,
                                  AutonomousSemanticLayerPlugin autonomousSemanticLayerPlugin) {
        this.userClientService = userClientService;
        this.semanticLayer = semanticLayer;
        // Both plugins are built with the flag true, whereas the Pro factory uses false.
        this.catalog = catalogPluginFactory.create(true);
        this.database = databaseFactory.create(true);
        this.mermaid = mermaid;
        this.webAccess = webAccess;
        this.autonomousSemanticLayerPlugin = autonomousSemanticLayerPlugin;
    }

    @Override
    public AssistantPersonality resolve() {
        return personalityOf(userClientService.existingCurrentUser().getUserRole());
    }

    @Override
    public AssistantPersonality resolveFor(String userId) {
        // An unknown userId gives an empty Optional, which maps to a null role and therefore to
        // FORGE.
        var role = userClientService.getUser(userId)
                .map(UserRepresentation::getUserRole)
                .orElse(null);
        return personalityOf(role);
    }

    /**
     * The role-to-voice rule: only a CONSUMER is guided in plain language;
     * every other role, or an unknown one, gets Forge.
     */
    private static AssistantPersonality personalityOf(UserRoleRepresentation role) {
        // Identity comparison is enough for enum constants. A null role is not CONSUMER, so it
        // falls through to FORGE.
        return role == UserRoleRepresentation.CONSUMER
                ? AssistantPersonality.GUIDE
                : AssistantPersonality.FORGE;
    }

    @Override
    public List<String> instructions() {
        // GUIDE gets only its own instruction here, with no platform-documentation section.
        return resolve().instructions();
    }

    @Override
    public List<AgentV2Plugin> plugins() {
        // The switch must cover every enum constant, so adding a personality will not compile
        // until it has a case. GUIDE gets only the autonomous semantic layer and web access, with
        // no catalog, database or diagram plugin.
        return switch (resolve()) {
            case GUIDE -> List.of(autonomousSemanticLayerPlugin, webAccess);
            case FORGE -> List.of(semanticLayer, catalog, database, mermaid, webAccess);
            // resolve() never returns LEGACY, but the case is needed to keep the switch
            // exhaustive.
            case LEGACY -> List.of();
        };
    }
}
