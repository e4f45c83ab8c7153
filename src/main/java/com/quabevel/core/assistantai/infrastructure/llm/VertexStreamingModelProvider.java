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
    // The match is a case-insensitive prefix test, so "Vertex-claude" and "vertexfoo" both match.
    // Null never matches.
    return modelSpec != null && modelSpec.toLowerCase(Locale.ROOT).startsWith(PLATFORM);
  }

  @Override
  public long contextWindowTokens() {
    // Preferences are read on every call, so changes take effect without rebuilding this
    // singleton. create does the same.
    VertexPreferences preferences = VertexPreferences.fromPreferences(preferenceService);
    return VertexPreferences.findModel(preferences.getModelName()).getContextWindowTokens();
  }

  @Override
  @SneakyThrows
  public StreamingChatModelExt create(boolean extendSystemPrompt) {
    // All settings come from the current preferences. The model is resolved by the configured
    // name.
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
    // Prompt caching follows the cache preference. A null max-token value leaves the builder
    // default in place.
    VertexAiAnthropicStreamingChatModel model =
        VertexAiAnthropicStreamingChatModel.builder()
            .project(config.getProject())
            .location(config.getRegion())
            .modelName(config.getModel().getId())
            .credentials(credentials)
            .enablePromptCaching(config.isCacheEnabled())
            .maxTokens(maxOutputTokens(config.getModel()))
            .build();

    // When extendSystemPrompt is false, the empty prompt makes StreamingChatModelExt add no system
    // message. TOOL marks this provider as emitting structured output through tool calls.
    return new StreamingChatModelExt(
        model,
        extendSystemPrompt
            ? "You are Querymate, an AI assistant designed to help data professionals work with SQL and data operations.\n\n"
                + "<response_quality>\n"
                + "Be direct and action-oriented. When given a task, complete it rather than explaining what you would do.\n"
                + "When writing code, include only what is necessary. If you are unsure about something, say so honestly.\n"
                + "</response_quality>\n\n"
                + "<professional_standards>\n"
                + "Maintain professional objectivity. Present facts and options without bias.\n"
                + "When multiple approaches exist, briefly describe the trade-offs.\n"
                + "Respect the user's existing code and architectural choices.\n"
                + "</professional_standards>\n\n"
                + "<sql_and_data>\n"
                + "Use standard ANSI SQL unless the user specifies a dialect or context indicates a specific platform.\n"
                + "Format SQL with proper indentation and line breaks for readability.\n"
                + "When referencing catalog items, tables, or schemas, use the exact names as provided in context.\n"
                + "</sql_and_data>\n\n"
                + "<tool_usage>\n"
                + "Use tools proactively to complete tasks. Do not ask permission before using tools when the intent is clear.\n"
                + "After using a tool, immediately use the result to continue the task without unnecessary commentary.\n"
                + "Only call tools when you need information you do not already have.\n"
                + "</tool_usage>\n\n"
                + "<code_references>\n"
                + "When referencing code from tools or context, use the exact content provided.\n"
                + "When generating SQL or code, output it in a clean code block without surrounding explanation unless asked.\n"
                + "</code_references>\n\n"
                + "<skill_usage>\n"
                + "You have '%s' tool, use it proactively to load potentially useful skills to help user with their tasks.\n"
                + "for instance, load semantic layer skill when user asks about semantic layer/model details.\n"
                + "Each skill might include tools, that is instrument of pregressive disclosure\n"
                + "</skill_usage>\n"
            : "",
        StreamingChatModelExt.StructuredOutput.TOOL);
  }

  // Caps output at the Claude model's configured maximum; other models get no explicit cap.
  @Nullable
  private static Integer maxOutputTokens(VertexPreferenceModel model) {
    // Null means no explicit output cap is set for non-Claude models.
    return model instanceof ClaudePreferenceModel claude ? claude.getMaxOutputTokens() : null;
  }
}
