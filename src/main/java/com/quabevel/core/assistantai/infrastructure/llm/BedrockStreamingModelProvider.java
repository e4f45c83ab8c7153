/*
 * Builds a LangChain4j Bedrock streaming model from the admin's Bedrock preferences on every
 * create. It sets up an async runtime client with static keys and the configured region, default
 * request parameters that follow the model's description, and a model id resolved from name and
 * region. The reported context window is also read from preferences each time it is asked for.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.core.bedrock.BedrockPreferenceModel;
import com.quabevel.core.assistantai.core.bedrock.BedrockPreferences;
import com.quabevel.core.assistantai.core.bedrock.llm.ClaudePreferenceModel;
import com.quabevel.pro.preference.api.PreferenceService;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.langchain4j.model.bedrock.BedrockCachePointPlacement;
import dev.langchain4j.model.bedrock.BedrockChatRequestParameters;
import dev.langchain4j.model.bedrock.BedrockStreamingChatModel;

import java.net.URI;
import java.util.Locale;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClient;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeAsyncClientBuilder;

/**
 * Amazon Bedrock (Converse API) with the admin's keys and region; the bedrock.url preference, when
 * set, replaces the regional endpoint. Cross-region models are called through their profile id.
 */
@Singleton
public class BedrockStreamingModelProvider implements AssistantStreamingModelProvider {

  private static final long CLAUDE_CONTEXT_WINDOW_TOKENS = 200_000L;
  private static final long OTHER_CONTEXT_WINDOW_TOKENS = 128_000L;
  private static final int THINKING_BUDGET_TOKENS = 16_000;

  private final PreferenceService preferenceService;

  @Inject
  public BedrockStreamingModelProvider(PreferenceService preferenceService) {
    this.preferenceService = preferenceService;
  }

  @Override
  public boolean canHandle(String modelSpec) {
    // Case-insensitive prefix match on the platform id; null never matches.
    return modelSpec != null && modelSpec.toLowerCase(Locale.ROOT).startsWith(BedrockPreferences.PLATFORM_ID);
  }

  @Override
  public long contextWindowTokens() {
    BedrockPreferences preferences = BedrockPreferences.fromPreferences(preferenceService);
    // Claude models get 200,000 tokens and every other model gets 128,000.
    return BedrockPreferences.isClaudeModel(preferences.modelName())
        ? CLAUDE_CONTEXT_WINDOW_TOKENS
        : OTHER_CONTEXT_WINDOW_TOKENS;
  }

  @Override
  public StreamingChatModelExt create(boolean extendSystemPrompt) {
    BedrockPreferences preferences = BedrockPreferences.fromPreferences(preferenceService);
    BedrockPreferenceModel description = BedrockPreferences.getModelDescription(preferences.modelName());
    BedrockRuntimeAsyncClientBuilder client = BedrockRuntimeAsyncClient.builder()
        .region(Region.of(preferences.region()))
        .credentialsProvider(StaticCredentialsProvider.create(
            AwsBasicCredentials.create(preferences.accessKey(), preferences.secretKey())));
    // A blank or missing url keeps the SDK's regional endpoint.
    if (preferences.url() != null && !preferences.url().isBlank()) {
      client.endpointOverride(URI.create(preferences.url()));
    }

    BedrockChatRequestParameters.Builder parameters = BedrockChatRequestParameters.builder();
    // The output cap and prompt caching are set only for Claude descriptions; other models keep
    // the request defaults. Caching needs both the admin switch and model support, and it places a
    // cache point after the system prompt.
    if (description instanceof ClaudePreferenceModel claude) {
      parameters.maxOutputTokens(claude.getMaxOutputTokens());
      if (preferences.isContextCacheEnabled() && claude.isCacheSupported()) {
        parameters.promptCaching(BedrockCachePointPlacement.AFTER_SYSTEM);
      }
    }
    // Independent of the Claude branch: any model that supports thinking gets a 16,000-token
    // reasoning budget when the switch is on.
    if (description.isThinkingSupported() && preferences.isThinkingEnabled()) {
      parameters.enableReasoning(THINKING_BUDGET_TOKENS);
    }

    // The region goes to both the client and the model builder. getModelKey turns name and region
    // into the id sent to Bedrock, which for cross-region models is the profile id.
    BedrockStreamingChatModel model = BedrockStreamingChatModel.builder()
        .client(client.build())
        .region(Region.of(preferences.region()))
        .modelId(BedrockPreferences.getModelKey(preferences.modelName(), preferences.region()))
        .defaultRequestParameters(parameters.build())
        .build();
    // As with Anthropic, tools carry structured output.
    return new StreamingChatModelExt(model, extendSystemPrompt ? SYSTEM_PROMPT : "",
        StreamingChatModelExt.StructuredOutput.TOOL);
  }
}
