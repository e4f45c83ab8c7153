/*
 * Connects the Azure OpenAI platform to the shared LangChain service. The client that runs chats
 * comes from the injected supplier. The static members of AzureOpenAIPreferences decide which
 * platform id is handled and supply the description and settings schema shown for it.
 */
package com.quabevel.core.assistantai.core.azure;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Supplier;

public class AzureOpenAI extends LangChainAiService<AzureOpenAIPreferences> {

    @Inject
    public AzureOpenAI(@AzureOpenAIProvider final Supplier<AbstractLangChainClient<AzureOpenAIPreferences>> client,
            final AssistantInstructions instructions) {
        super(client, instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        // Only an exact, case-sensitive match with the platform id selects this service, and a
        // null platform gives false.
        return AzureOpenAIPreferences.PLATFORM_NAME.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return AzureOpenAIPreferences.platformDescription();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return AzureOpenAIPreferences.getSchema();
    }
}
