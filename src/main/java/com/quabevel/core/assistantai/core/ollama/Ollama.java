/*
 * Plugs an Ollama server into the assistant as one provider. The injected client supplier and the
 * shared instructions go unchanged to the LangChainAiService base. This class only says which
 * platform key it answers for and takes its description and preference schema from
 * OllamaPreferences.
 */
package com.quabevel.core.assistantai.core.ollama;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.ollama.preference.OllamaPreferences;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Supplier;

public class Ollama extends LangChainAiService<OllamaPreferences> {

    @Inject
    public Ollama(@OllamaProvider final Supplier<AbstractLangChainClient<OllamaPreferences>> client,
            final AssistantInstructions instructions) {
        super(client, instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        // The constant comes first, so a null platform gives false instead of throwing.
        return OllamaPreferences.PLATFORM_NAME.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return OllamaPreferences.platformDescription();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return OllamaPreferences.getSchema();
    }
}
