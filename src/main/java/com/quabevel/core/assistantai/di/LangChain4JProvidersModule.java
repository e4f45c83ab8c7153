/*
 * Guice bindings for the assistant's model side. Each provider joins a multibound Set of
 * AssistantStreamingModelProvider. LangChain4jLanguageModelFactory, bound as the one
 * LanguageModelFactory, receives that set and picks from it by model spec.
 */
package com.quabevel.core.assistantai.di;

import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.infrastructure.llm.AnthropicStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.llm.AssistantStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.llm.BedrockStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.llm.GeminiStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.llm.LangChain4jLanguageModelFactory;
import com.quabevel.core.assistantai.infrastructure.llm.OpenAiStreamingModelProvider;
import com.quabevel.core.assistantai.infrastructure.llm.VertexStreamingModelProvider;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

/**
 * The model side of the assistant: one streaming model provider per platform and the
 * LanguageModelFactory that picks among them.
 */
public class LangChain4JProvidersModule extends AbstractModule {
    @Override
    protected void configure() {
        Multibinder<AssistantStreamingModelProvider> providers =
                Multibinder.newSetBinder(binder(), AssistantStreamingModelProvider.class);
        // A new platform needs a binding here; without one the factory never sees the provider and
        // reports its model as not found.
        providers.addBinding().to(OpenAiStreamingModelProvider.class);
        providers.addBinding().to(AnthropicStreamingModelProvider.class);
        providers.addBinding().to(GeminiStreamingModelProvider.class);
        providers.addBinding().to(BedrockStreamingModelProvider.class);
        providers.addBinding().to(VertexStreamingModelProvider.class);
        // One shared factory instance; the class is also annotated @Singleton.
        bind(LanguageModelFactory.class).to(LangChain4jLanguageModelFactory.class).in(Scopes.SINGLETON);
    }
}
