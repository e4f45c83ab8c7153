/*
 * Connects Amazon Bedrock to the shared LangChain service. Chats run through the client that the
 * injected, qualified supplier yields, and BedrockPreferences' static members supply the platform
 * id, description and settings schema.
 */
package com.quabevel.core.assistantai.core.bedrock;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Supplier;

public class Bedrock extends LangChainAiService<BedrockPreferences> {

    @Inject
    public Bedrock(@BedrockProvider final Supplier<AbstractLangChainClient<BedrockPreferences>> client,
            final AssistantInstructions instructions) {
        super(client, instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        // This service is chosen only when the id exactly equals BedrockPreferences.PLATFORM_ID.
        return BedrockPreferences.PLATFORM_ID.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return BedrockPreferences.platformDescription();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return BedrockPreferences.getSchema();
    }
}
