/*
 * Anthropic platform entry for the one-shot calls. The chat behavior comes from
 * LangChainAiService, which is given the qualified client supplier and the assistant instructions.
 * This class only answers whether a platform name is Anthropic's and hands out the platform's
 * description and settings schemas, all taken from AnthropicPreferences.
 */
package com.quabevel.core.assistantai.core.anthropic;

import com.quabevel.core.assistantai.core.anthropic.preference.AnthropicPreferences;
import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.langchain.LangChainAiService;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.prompts.AssistantInstructions;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.function.Supplier;

public class Anthropic extends LangChainAiService<AnthropicPreferences> {

    @Inject
    public Anthropic(@AnthropicProvider final Supplier<AbstractLangChainClient<AnthropicPreferences>> client,
            final AssistantInstructions instructions) {
        super(client, instructions);
    }

    @Override
    public boolean canHandle(final String platform) {
        // Exact, case-sensitive comparison; a null platform returns false instead of throwing.
        return AnthropicPreferences.PLATFORM_NAME.equals(platform);
    }

    @Override
    public PlatformDescription platformDescription() {
        return AnthropicPreferences.getPlatformDescriptor();
    }

    @Override
    public Collection<BasePreferenceSchema> preferencesSchema() {
        return AnthropicPreferences.getSchema();
    }
}
