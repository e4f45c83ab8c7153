/*
 * Serves Gemini models on Vertex AI by wrapping Google's Vertex AI SDK in a LangChain4j
 * StreamingChatModel. createModel captures the preferences in a VertexAIConfiguration once. Every
 * doChat then opens its own VertexAI connection, merges the system messages into a system
 * instruction, maps the rest of the conversation to SDK contents and streams the reply into the
 * handler.
 */
package com.quabevel.core.assistantai.core.vertex.model.gemini;

import com.quabevel.core.assistantai.core.vertex.GoogleCredentialsProviderService;
import com.quabevel.core.assistantai.core.vertex.VertexAIClient;
import com.quabevel.core.assistantai.core.vertex.VertexAIConfiguration;
import com.quabevel.core.assistantai.core.vertex.VertexPreferenceModel;
import com.quabevel.core.assistantai.core.vertex.VertexPreferences;
import com.google.cloud.vertexai.VertexAI;
import com.google.cloud.vertexai.api.Content;
import com.google.cloud.vertexai.api.GenerateContentResponse;
import com.google.cloud.vertexai.generativeai.ContentMaker;
import com.google.cloud.vertexai.generativeai.GenerativeModel;
import com.google.cloud.vertexai.generativeai.ResponseHandler;
import com.google.inject.Inject;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Gemini on Vertex AI through Google's Vertex AI client, streamed into the LangChain4j handler. */
public class GeminiClient implements VertexAIClient {

    private final GoogleCredentialsProviderService credentialsProvider;

    @Inject
    public GeminiClient(final GoogleCredentialsProviderService credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public boolean canHandle(final VertexPreferenceModel model) {
        return model instanceof GeminiPreferenceModel;
    }

    @Override
    public StreamingChatModel createModel(final VertexPreferences preferences) {
        // Resolved once per created model, so preference changes made after this call are not seen
        // by it.
        final VertexAIConfiguration config = new VertexAIConfiguration(
                preferences.getRegion(),
                preferences.getProject(),
                preferences.getServiceAccountKeyFile(),
                VertexPreferences.findModel(preferences.getModelName()),
                credentialsProvider,
                preferences.isCacheEnabled());
        return new StreamingChatModel() {
            @Override
            public void doChat(final ChatRequest request, final StreamingChatResponseHandler handler) {
                // A new connection per request; try-with-resources closes it when the stream ends
                // or fails.
                try (VertexAI vertexAI = VertexPreferences.createVertexAI(VertexPreferences.createCredentials(config), config)) {
                    GenerativeModel model = VertexPreferences.createGenerativeModel(vertexAI, config);
                    // All system messages are joined with a blank line between them into one
                    // instruction; for example, prompts A and B become A, an empty line, then B.
                    final String system = request.messages().stream()
                            .filter(SystemMessage.class::isInstance)
                            .map(message -> ((SystemMessage) message).text())
                            .collect(Collectors.joining("\n\n"));
                    // A blank result means there were no system messages, so the model gets no
                    // system instruction.
                    if (!system.isBlank()) {
                        model = model.withSystemInstruction(ContentMaker.fromString(system));
                    }
                    final StringBuilder text = new StringBuilder();
                    // Each streamed chunk is passed on as it arrives and also collected, so the
                    // complete response carries the whole text.
                    for (final GenerateContentResponse response : model.generateContentStream(contents(request.messages()))) {
                        final String part = ResponseHandler.getText(response);
                        text.append(part);
                        handler.onPartialResponse(part);
                    }
                    handler.onCompleteResponse(ChatResponse.builder().aiMessage(AiMessage.from(text.toString())).build());
                } catch (final Exception e) {
                    // Any failure, including one mid-stream after partial responses were sent,
                    // goes to onError instead of onCompleteResponse, and nothing is thrown to the
                    // caller.
                    handler.onError(e);
                }
            }
        };
    }

    /**
     * Maps user and AI messages, in order, to the SDK's user and model roles. System messages are
     * skipped because doChat sends them separately. AI messages with null text are dropped, and
     * any other message type is left out.
     */
    private static List<Content> contents(final List<ChatMessage> messages) {
        final List<Content> contents = new ArrayList<>();
        for (final ChatMessage message : messages) {
            if (message instanceof UserMessage user) {
                contents.add(ContentMaker.forRole("user").fromString(user.singleText()));
            } else if (message instanceof AiMessage ai && ai.text() != null) {
                contents.add(ContentMaker.forRole("model").fromString(ai.text()));
            }
        }
        return contents;
    }
}
