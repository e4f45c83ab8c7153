/*
 * Serves Claude models on Vertex AI by delegating to the shared VertexStreamingModelProvider; the
 * preferences passed to createModel are not read here. It claims only ClaudePreferenceModel
 * instances, so the Vertex service routes Claude models to it.
 */
package com.quabevel.core.assistantai.core.vertex.model.claude;

import com.quabevel.core.assistantai.core.vertex.VertexAIClient;
import com.quabevel.core.assistantai.core.vertex.VertexPreferenceModel;
import com.quabevel.core.assistantai.core.vertex.VertexPreferences;
import com.quabevel.core.assistantai.infrastructure.llm.VertexStreamingModelProvider;
import com.google.inject.Inject;

import dev.langchain4j.model.chat.StreamingChatModel;

/** Claude on Vertex AI, through the streaming provider, which reads the Vertex preferences itself. */
public class ClaudeClient implements VertexAIClient {

    private final VertexStreamingModelProvider streamingModelProvider;

    @Inject
    public ClaudeClient(final VertexStreamingModelProvider streamingModelProvider) {
        this.streamingModelProvider = streamingModelProvider;
    }

    @Override
    public boolean canHandle(final VertexPreferenceModel model) {
        // A type check, not an id match: the model's subclass alone decides the family.
        return model instanceof ClaudePreferenceModel;
    }

    @Override
    public StreamingChatModel createModel(final VertexPreferences preferences) {
        // No agent system prompt: the one-shot calls bring their own instructions.
        return streamingModelProvider.create(false);
    }
}
