/*
 * Pairs the model for streamed plain turns with the one for typed answers; uniform puts a single
 * model in both slots.
 */
package com.quabevel.core.assistantai.infrastructure.llm;

/**
 * The models one LLM call may use: the primary one streams and answers plain turns, the
 * structured-output one answers typed questions.
 */
public record StreamingChatModels(StreamingChatModelExt primary, StreamingChatModelExt structuredOutput) {

  /** The same model for every purpose. */
  public static StreamingChatModels uniform(StreamingChatModelExt model) {
    return new StreamingChatModels(model, model);
  }
}
