/*
 * Builds streaming chat models for model specs that start with the OpenAI platform name. It reads
 * the url, API key and model name from the preferences afresh on every call to create or
 * contextWindowTokens. The built model is wrapped with native structured output and, when asked,
 * the shared system prompt.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.openai.preference.OpenAIPreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.util.Locale;

/**
 * OpenAI chat completions (or any server speaking that API: the base URL is the open-ai.url
 * preference). Preferences are read on every call, so a change applies to the next model.
 */
@Singleton
public class OpenAiStreamingModelProvider implements AssistantStreamingModelProvider {

  private final AssistantAiPreferenceService preferenceService;

  @Inject
  public OpenAiStreamingModelProvider(AssistantAiPreferenceService preferenceService) {
    this.preferenceService = preferenceService;
  }

  @Override
  public boolean canHandle(String modelSpec) {
    // A null spec is rejected rather than failing. Lower-casing with Locale.ROOT keeps the prefix
    // test independent of the server's default locale.
    return modelSpec != null && modelSpec.toLowerCase(Locale.ROOT).startsWith(OpenAIPreferences.PLATFORM_NAME);
  }

  @Override
  public long contextWindowTokens() {
    // The context size comes from the model currently chosen in the preferences, so it follows a
    // preference change without a restart.
    return OpenAIPreferences.findModel(OpenAIPreferences.fromPreferences(preferenceService).model()).contextWindow();
  }

  @Override
  public StreamingChatModelExt create(boolean extendSystemPrompt) {
    OpenAIPreferences preferences = OpenAIPreferences.fromPreferences(preferenceService);
    OpenAiStreamingChatModel model = OpenAiStreamingChatModel.builder()
        .baseUrl(preferences.url())
        .apiKey(preferences.apiKey())
        .modelName(preferences.model())
        .build();
    // OpenAI answers a JSON schema in response_format natively.
    return new StreamingChatModelExt(model, extendSystemPrompt ? SYSTEM_PROMPT : "",
        StreamingChatModelExt.StructuredOutput.NATIVE);
  }
}
