package com.quabevel.core.assistantai.infrastructure.llm;

/**
 * SPI for building LangChain4j {@link StreamingChatModelExt} instances for a given provider.
 * Each implementation decides via {@link #canHandle(String)} which model specs it serves.
 */
public interface StreamingModelProvider {

  /**
   * Each implementation decides what matches; this is the only selection check.
   */
  boolean canHandle(String modelSpec);

  /**
   * Builds the provider model. When {@code extendSystemPrompt} is true the provider's default
   * system prompt is set; pass false to leave it blank so no system message is added.
   */
  StreamingChatModelExt create(boolean extendSystemPrompt);

  /** Builds the provider model with the default system prompt (see {@link #create(boolean)}). */
  default StreamingChatModelExt create() {
    // Same as create(true).
    return create(true);
  }

  /** Builds a uniform set of models from {@link #create(boolean)}. */
  default StreamingChatModels createModels(boolean extendSystemPrompt) {
    // A single model is built, and extendSystemPrompt is passed on unchanged.
    return StreamingChatModels.uniform(create(extendSystemPrompt));
  }

  /** Context window (tokens) of the model this provider's {@code create} would build. */
  long contextWindowTokens();
}
