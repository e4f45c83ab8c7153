/*
 * Stand-in for the one class of langchain4j-vertex-ai-anthropic (not served): see the class comment below.
 */
package dev.langchain4j.model.vertexai.anthropic;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.auth.oauth2.GoogleCredentials;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.jdk.JdkHttpClient;
import dev.langchain4j.http.client.jdk.JdkHttpClientBuilder;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;
import dev.langchain4j.model.anthropic.AnthropicStreamingChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the langchain4j-vertex-ai-anthropic module, which no registry serves. Claude on
 * Vertex AI speaks the Anthropic messages API at the model's {@code streamRawPredict} endpoint,
 * with a Google access token and the API version in the body instead of the model name, so this
 * class hands every call on to the served {@link AnthropicStreamingChatModel} through an HTTP
 * client that rewrites its requests that way. Only the builder members the project calls exist.
 */
public class VertexAiAnthropicStreamingChatModel implements StreamingChatModel {

    private static final String VERTEX_API_VERSION = "vertex-2023-10-16";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final AnthropicStreamingChatModel delegate;

    private VertexAiAnthropicStreamingChatModel(Builder builder) {
        String endpoint = "https://%1$s-aiplatform.googleapis.com/v1/projects/%2$s/locations/%1$s/publishers/anthropic/models/%3$s"
                .formatted(builder.location, builder.project, builder.modelName);
        this.delegate = AnthropicStreamingChatModel.builder()
                .httpClientBuilder(new VertexHttpClientBuilder(endpoint, builder.credentials))
                .baseUrl(endpoint)
                // The Anthropic client requires a key; the Vertex client replaces it with the token.
                .apiKey("vertex")
                .modelName(builder.modelName)
                .maxTokens(builder.maxTokens)
                .cacheSystemMessages(builder.enablePromptCaching)
                .cacheTools(builder.enablePromptCaching)
                .build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void chat(ChatRequest request, StreamingChatResponseHandler handler) {
        delegate.chat(request, handler);
    }

    public static class Builder {
        private String project;
        private String location;
        private String modelName;
        private GoogleCredentials credentials;
        private boolean enablePromptCaching;
        private Integer maxTokens;

        public Builder project(String project) {
            this.project = project;
            return this;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public Builder credentials(GoogleCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder enablePromptCaching(boolean enablePromptCaching) {
            this.enablePromptCaching = enablePromptCaching;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public VertexAiAnthropicStreamingChatModel build() {
            return new VertexAiAnthropicStreamingChatModel(this);
        }
    }

    private static final class VertexHttpClientBuilder implements HttpClientBuilder {
        private final JdkHttpClientBuilder jdk = JdkHttpClient.builder();
        private final String endpoint;
        private final GoogleCredentials credentials;

        VertexHttpClientBuilder(String endpoint, GoogleCredentials credentials) {
            this.endpoint = endpoint;
            this.credentials = credentials;
        }

        @Override
        public Duration connectTimeout() {
            return jdk.connectTimeout();
        }

        @Override
        public HttpClientBuilder connectTimeout(Duration timeout) {
            jdk.connectTimeout(timeout);
            return this;
        }

        @Override
        public Duration readTimeout() {
            return jdk.readTimeout();
        }

        @Override
        public HttpClientBuilder readTimeout(Duration timeout) {
            jdk.readTimeout(timeout);
            return this;
        }

        @Override
        public HttpClient build() {
            HttpClient client = jdk.build();
            return new HttpClient() {
                @Override
                public SuccessfulHttpResponse execute(HttpRequest request) {
                    return client.execute(toVertex(request));
                }

                @Override
                public void execute(HttpRequest request, ServerSentEventParser parser, ServerSentEventListener listener) {
                    client.execute(toVertex(request), parser, listener);
                }
            };
        }

        /** messages call → streamRawPredict (or rawPredict), bearer token, version in the body. */
        private HttpRequest toVertex(HttpRequest request) {
            try {
                ObjectNode body = (ObjectNode) JSON.readTree(request.body());
                body.remove("model");
                body.put("anthropic_version", VERTEX_API_VERSION);
                boolean stream = body.path("stream").asBoolean(false);
                Map<String, List<String>> headers = new HashMap<>(request.headers());
                headers.keySet().removeIf(name -> name.equalsIgnoreCase("x-api-key")
                        || name.equalsIgnoreCase("anthropic-version"));
                credentials.refreshIfExpired();
                headers.put("Authorization", List.of("Bearer " + credentials.getAccessToken().getTokenValue()));
                return HttpRequest.builder()
                        .method(request.method())
                        .url(endpoint + (stream ? ":streamRawPredict" : ":rawPredict"))
                        .headers(headers)
                        .body(JSON.writeValueAsString(body))
                        .build();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
