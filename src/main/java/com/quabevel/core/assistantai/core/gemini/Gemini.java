/*
 * Connects Gemini to the shared LangChain service. Chats run through the client that the injected,
 * qualified supplier yields, and GeminiPreferences' static members supply the platform id,
 * description and settings schema.
 */
package com.quabevel.core.assistantai.core.gemini;

import com.quabevel.core.assistantai.core.gemini.preference.GeminiPreferences;
import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Supplier;

public class Gemini extends LangChainAiService<GeminiPreferences> {

    @Inject
    public Gemini(@GeminiProvider final Supplier<AbstractLangChainClient<GeminiPreferences>> client,
            final AssistantInstructions instructions) {
        super(client, instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        // This service is chosen only when the id exactly equals GeminiPreferences.PLATFORM_ID.
        return GeminiPreferences.PLATFORM_ID.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return GeminiPreferences.platformDescription();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return GeminiPreferences.getSchema();
    }
}
