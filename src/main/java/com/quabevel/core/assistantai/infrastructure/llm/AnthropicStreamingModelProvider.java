/*
 * Builds LangChain4j's Anthropic streaming model from the admin's Anthropic preferences each time
 * create is called. The model's description sets the output cap, cache support and thinking mode.
 * The provider claims any model spec that starts with the Anthropic platform name, ignoring case,
 * and reports a fixed 200,000-token window.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.anthropic.preference.AnthropicPreferenceModel;
import com.quabevel.core.assistantai.core.anthropic.preference.AnthropicPreferences;
import com.quabevel.core.assistantai.core.anthropic.preference.AnthropicUserPreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;

import java.util.Locale;
import java.util.Map;

import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.getFullPreferencePath;

/**
 * Anthropic messages API at the claude.url preference. Thinking follows the model: the legacy form
 * with a token budget when the thinking switch is on, the adaptive form at the chosen effort.
 */
@Singleton
public class AnthropicStreamingModelProvider implements AssistantStreamingModelProvider {

  private static final long CONTEXT_WINDOW_TOKENS = 200_000L;
  private static final int THINKING_BUDGET_TOKENS = 16_000;

  private final AssistantAiPreferenceService preferenceService;

  @Inject
  public AnthropicStreamingModelProvider(AssistantAiPreferenceService preferenceService) {
    this.preferenceService = preferenceService;
  }

  @Override
  public boolean canHandle(String modelSpec) {
    // Only the spec is lower-cased, so the match holds as long as PLATFORM_NAME is lower case;
    // null never matches.
    return modelSpec != null && modelSpec.toLowerCase(Locale.ROOT).startsWith(AnthropicPreferences.PLATFORM_NAME);
  }

  @Override
  public long contextWindowTokens() {
    return CONTEXT_WINDOW_TOKENS;
  }

  @Override
  public StreamingChatModelExt create(boolean extendSystemPrompt) {
    AnthropicPreferences preferences = AnthropicPreferences.fromPreferences(preferenceService);
    AnthropicPreferenceModel description = AnthropicPreferences.getSupportedModelDescription(preferences.model());
    // System message and tool caching are on only when the admin enables caching and the model
    // supports it; thinking text is always returned when the model produces it.
    AnthropicStreamingChatModel.AnthropicStreamingChatModelBuilder builder = AnthropicStreamingChatModel.builder()
        .baseUrl(preferenceService.getStringValue(
            getFullPreferencePath(AnthropicUserPreferences.URL_KEY), AnthropicUserPreferences.DEFAULT_URL))
        .apiKey(preferences.apiKey())
        .modelName(preferences.model())
        .maxTokens(description.getMaxOutputTokens())
        .cacheSystemMessages(preferences.isCacheEnabled() && description.isCacheSupported())
        .cacheTools(preferences.isCacheEnabled() && description.isCacheSupported())
        .returnThinking(true);
    // Adaptive thinking wins when the model has it and an effort is set, and the effort is sent as
    // output_config. Otherwise the budgeted form applies only if the model supports thinking and
    // the switch is on; if neither holds, thinking stays off.
    if (description.isAdaptiveThinking() && preferences.thinkingEffort() != null) {
      builder.thinkingType("adaptive")
          .customParameters(Map.of("output_config", Map.of("effort", preferences.thinkingEffort())));
    } else if (description.isThinkingSupported() && preferences.isThinkingEnabled()) {
      builder.thinkingType("enabled").thinkingBudgetTokens(THINKING_BUDGET_TOKENS);
    }
    // Without extendSystemPrompt the provider prompt is empty; structured output goes through
    // tools.
    return new StreamingChatModelExt(builder.build(), extendSystemPrompt ? SYSTEM_PROMPT : "",
        StreamingChatModelExt.StructuredOutput.TOOL);
  }
}
