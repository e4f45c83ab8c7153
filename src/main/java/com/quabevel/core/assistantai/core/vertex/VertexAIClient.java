/*
 * Per-family strategy: canHandle claims a model, and createModel then builds its streaming chat
 * model.
 */
package com.quabevel.core.assistantai.core.vertex;

import dev.langchain4j.model.chat.StreamingChatModel;

/** Builds the chat model for one family of the models Vertex AI serves. */
public interface VertexAIClient {

    boolean canHandle(VertexPreferenceModel model);

    StreamingChatModel createModel(VertexPreferences preferences);
}
