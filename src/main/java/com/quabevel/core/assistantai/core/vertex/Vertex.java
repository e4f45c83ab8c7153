/*
 * Plugs Vertex AI into the LangChain assistant service. The constructor hands the base class a
 * supplier. Each time it runs, the supplier reads the Vertex preferences, resolves the configured
 * model and picks the first injected VertexAIClient whose canHandle accepts it. The resulting
 * client builds its chat model through that VertexAIClient and reports the model's id as its name.
 * canHandle, platformDescription and preferencesSchema all delegate to VertexPreferences statics.
 */
package com.quabevel.core.assistantai.core.vertex;

import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.core.assistantai.core.rag.ContentSource;
import com.quabevel.core.assistantai.core.rag.RagConfig;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.user.api.UserClientService;
import com.google.inject.Inject;

import dev.langchain4j.model.chat.StreamingChatModel;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

/** Vertex AI, set up by an admin; the configured model picks the client of its family. */
public class Vertex extends LangChainAiService<VertexPreferences> {

    @Inject
    public Vertex(final PreferenceService preferenceService, final Set<VertexAIClient> vertexClients,
            final ToolManager toolManager, final Set<ContentSource> contentSources,
            final UserClientService userClientService, final AssistantInstructions instructions) {
        // Copies the injected client set so later changes to it don't reach the supplier. The
        // content retriever is built once and shared by every client the supplier makes.
        super(clientSupplier(preferenceService, Set.copyOf(vertexClients), toolManager,
                new SmartContentRetriever(contentSources, RagConfig.documentation()), userClientService), instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        return VertexPreferences.PLATFORM_NAME.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return VertexPreferences.platformDescription();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return VertexPreferences.getSchema();
    }

    private static Supplier<AbstractLangChainClient<VertexPreferences>> clientSupplier(
            final PreferenceService preferenceService, final Set<VertexAIClient> vertexClients,
            final ToolManager toolManager, final SmartContentRetriever contentRetriever,
            final UserClientService userClientService) {
        return () -> {
            // Read inside the lambda, so each supplied client sees the preferences current when it
            // is supplied, not those at construction.
            final VertexPreferences preferences = VertexPreferences.fromPreferences(preferenceService);
            final VertexPreferenceModel model = VertexPreferences.findModel(preferences.getModelName());
            // Set order decides the pick if several clients accept one model; if none accepts,
            // modelNotFound is raised with the platform label.
            final VertexAIClient vertexClient = vertexClients.stream()
                    .filter(client -> client.canHandle(model))
                    .findFirst()
                    .orElseThrow(() -> AssistantAiException.modelNotFound(VertexPreferences.platformDescription().label()));
            return new AbstractLangChainClient<>(preferences, toolManager, contentRetriever, userClientService) {
                @Override
                protected StreamingChatModel chatModel() {
                    // Builds a new model on every call of chatModel, from the preferences captured
                    // above.
                    return vertexClient.createModel(preferences);
                }

                @Override
                protected String modelName() {
                    return model.getId();
                }
            };
        };
    }
}
