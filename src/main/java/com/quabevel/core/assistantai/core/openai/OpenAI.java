/*
 * Registers OpenAI as an assistant provider. The client supplier picked out by @OpenAIProvider and
 * the shared instructions go unchanged to LangChainAiService. This class only answers which
 * platform key it serves and takes its description and preference schema from OpenAIPreferences.
 */
package com.quabevel.core.assistantai.core.openai;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.openai.preference.OpenAIPreferences;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Supplier;

public class OpenAI extends LangChainAiService<OpenAIPreferences> {

    @Inject
    public OpenAI(@OpenAIProvider final Supplier<AbstractLangChainClient<OpenAIPreferences>> client,
            final AssistantInstructions instructions) {
        super(client, instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        // The constant comes first, so a null platform gives false instead of throwing.
        return OpenAIPreferences.PLATFORM_NAME.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return OpenAIPreferences.getPlatformDescriptor();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return OpenAIPreferences.getSchema();
    }
}
