/*
 * Builds LangChain4j's Google AI Gemini streaming model from the Gemini preferences on each
 * create. Whenever the context window is asked for, it reads the configured model's window from
 * those same preferences.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.gemini.preference.GeminiPreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;

import java.util.Locale;

/** Google AI Gemini at the gemini.url preference (the API version is appended to it). */
@Singleton
public class GeminiStreamingModelProvider implements AssistantStreamingModelProvider {

  private static final String API_VERSION_PATH = "/v1beta";

  private final AssistantAiPreferenceService preferenceService;

  @Inject
  public GeminiStreamingModelProvider(AssistantAiPreferenceService preferenceService) {
    this.preferenceService = preferenceService;
  }

  @Override
  public boolean canHandle(String modelSpec) {
    // Case-insensitive prefix match on the platform id; null never matches.
    return modelSpec != null && modelSpec.toLowerCase(Locale.ROOT).startsWith(GeminiPreferences.PLATFORM_ID);
  }

  @Override
  public long contextWindowTokens() {
    return GeminiPreferences.findModel(GeminiPreferences.fromPreferences(preferenceService).model()).contextWindow();
  }

  @Override
  public StreamingChatModelExt create(boolean extendSystemPrompt) {
    GeminiPreferences preferences = GeminiPreferences.fromPreferences(preferenceService);
    // The base url is the configured apiUrl with /v1beta appended, so an apiUrl of X becomes
    // X/v1beta and the preference holds no version part.
    GoogleAiGeminiStreamingChatModel model = GoogleAiGeminiStreamingChatModel.builder()
        .baseUrl(preferences.apiUrl() + API_VERSION_PATH)
        .apiKey(preferences.apiKey())
        .modelName(preferences.model())
        .build();
    // Unlike the Anthropic and Bedrock providers, structured output uses the model's native mode
    // rather than a tool.
    return new StreamingChatModelExt(model, extendSystemPrompt ? SYSTEM_PROMPT : "",
        StreamingChatModelExt.StructuredOutput.NATIVE);
  }
}
