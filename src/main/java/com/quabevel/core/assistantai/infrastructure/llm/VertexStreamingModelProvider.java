/*
 * Builds the Vertex AI Anthropic Claude streaming model for model specs that start with "vertex",
 * ignoring case. create reads the current Vertex preferences, packs region, project, key file,
 * resolved model, credentials provider and cache flag into a VertexAIConfiguration, obtains Google
 * credentials from it, and builds the LangChain4j model. It then wraps that model in
 * StreamingChatModelExt, which reports TOOL as its structured-output mechanism.
 * contextWindowTokens resolves the same preferred model, so its value matches the model create
 * would build.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

import com.quabevel.core.assistantai.core.vertex.GoogleCredentialsProviderService;
import com.quabevel.core.assistantai.core.vertex.VertexAIConfiguration;
import com.quabevel.core.assistantai.core.vertex.VertexPreferenceModel;
import com.quabevel.core.assistantai.core.vertex.VertexPreferences;
import com.quabevel.core.assistantai.core.vertex.model.claude.ClaudePreferenceModel;
import com.quabevel.pro.preference.api.PreferenceService;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import dev.langchain4j.model.vertexai.anthropic.VertexAiAnthropicStreamingChatModel;

import java.util.Locale;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link StreamingModelProvider} for Vertex AI (Anthropic Claude), authenticated via Google
 * credentials.
 */
@Singleton
public class VertexStreamingModelProvider implements AssistantStreamingModelProvider {

  private static final Logger log = LoggerFactory.getLogger(VertexStreamingModelProvider.class);

  private static final String PLATFORM = "vertex";

  private final PreferenceService preferenceService;
  private final GoogleCredentialsProviderService credentialsProvider;

  @Inject
  public VertexStreamingModelProvider(
      PreferenceService preferenceService,
      GoogleCredentialsProviderService credentialsProvider) {
    this.preferenceService = preferenceService;
    this.credentialsProvider = credentialsProvider;
  }

  @Override
  public boolean canHandle(String modelSpec) {
    // This is a prefix test only, so "Vertex-claude" and "vertexai" both match, while null does
    // not.
    return modelSpec != null && modelSpec.toLowerCase(Locale.ROOT).startsWith(PLATFORM);
  }

  @Override
  public long contextWindowTokens() {
    // Preferences are read on every call rather than stored, so a changed model preference is
    // reflected in the next call.
    VertexPreferences preferences = VertexPreferences.fromPreferences(preferenceService);
    return VertexPreferences.findModel(preferences.getModelName()).getContextWindowTokens();
  }

  @Override
  @SneakyThrows
  public StreamingChatModelExt create(boolean extendSystemPrompt) {
    VertexPreferences preferences = VertexPreferences.fromPreferences(preferenceService);
    VertexAIConfiguration config =
        new VertexAIConfiguration(
            preferences.getRegion(),
            preferences.getProject(),
            preferences.getServiceAccountKeyFile(),
            VertexPreferences.findModel(preferences.getModelName()),
            credentialsProvider,
            preferences.isCacheEnabled());

    GoogleCredentials credentials = VertexPreferences.createCredentials(config);
    VertexAiAnthropicStreamingChatModel model =
        VertexAiAnthropicStreamingChatModel.builder()
            .project(config.getProject())
            .location(config.getRegion())
            .modelName(config.getModel().getId())
            .credentials(credentials)
            .enablePromptCaching(config.isCacheEnabled())
            .maxTokens(maxOutputTokens(config.getModel()))
            .build();

    // With extendSystemPrompt false the prompt is "", which StreamingChatModelExt.chat treats as
    // blank, so it forwards requests without adding a system message.
    return new StreamingChatModelExt(
        model,
        extendSystemPrompt
            ? SYSTEM_PROMPT
            : "",
        StreamingChatModelExt.StructuredOutput.TOOL);
  }

  // Caps output at the Claude model's configured maximum; other models get no explicit cap.
  @Nullable
  private static Integer maxOutputTokens(VertexPreferenceModel model) {
    return model instanceof ClaudePreferenceModel claude ? claude.getMaxOutputTokens() : null;
  }
}
