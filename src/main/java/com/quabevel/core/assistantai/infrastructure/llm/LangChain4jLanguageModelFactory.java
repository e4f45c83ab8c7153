/*
 * Turns an agent configuration, its conversation and its tool definitions into a
 * LanguageModelCall. The first provider that accepts the model spec makes the streaming models.
 * The converter turns the system prompt blocks and messages into the request, and the call gets
 * that provider's context window.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.agentv2.api.AgentConfig;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelCall;
import com.quabevel.core.assistantai.agentv2.api.LanguageModelFactory;
import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.ToolDefinition;
import com.quabevel.core.assistantai.api.AssistantAiException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.langchain4j.model.chat.request.ChatRequest;

import java.util.List;
import java.util.Set;

/**
 * Builds each call on the provider whose {@code canHandle} accepts the agent's model spec (the
 * platform id the client sent). Provider settings are read at every call, so a missing key or
 * model is reported when the call is built.
 */
@Singleton
public class LangChain4jLanguageModelFactory implements LanguageModelFactory {

  private final Set<AssistantStreamingModelProvider> providers;
  private final ObjectMapper objectMapper;
  private final LangChain4jMessageConverter converter;

  @Inject
  public LangChain4jLanguageModelFactory(Set<AssistantStreamingModelProvider> providers, ObjectMapper objectMapper) {
    this.providers = providers;
    this.objectMapper = objectMapper;
    // The converter shares this mapper, so messages and calls serialize alike.
    this.converter = new LangChain4jMessageConverter(objectMapper);
  }

  @Override
  public LanguageModelCall create(AgentConfig config, List<Message> messages, List<ToolDefinition> tools) {
    // Set order decides between providers whose prefixes both match; with no match, modelNotFound
    // is raised with the spec itself.
    AssistantStreamingModelProvider provider = providers.stream()
        .filter(p -> p.canHandle(config.modelSpec()))
        .findFirst()
        .orElseThrow(() -> AssistantAiException.modelNotFound(config.modelSpec()));
    // Models are made fresh for each call, from the provider's settings at this moment.
    StreamingChatModels models = provider.createModels(config.supportSystemExtensions());
    ChatRequest.Builder request = ChatRequest.builder()
        .messages(converter.buildMessages(config.systemPromptBlocks(), messages));
    // An empty tool list is left unset: some providers refuse "tools": [].
    if (!tools.isEmpty()) {
      request.toolSpecifications(tools.stream().map(LangChain4jLanguageModelCall::toToolSpecification).toList());
    }
    // The window is read from the provider at build time; for Bedrock and Gemini it reflects the
    // current preferences.
    return new LangChain4jLanguageModelCall(models, request, objectMapper, provider.contextWindowTokens());
  }
}
