/*
 * Builds the streaming chat model for an Azure OpenAI deployment. It points the OpenAI-compatible
 * langchain4j model at the deployment's path and reports the deployment as the model name.
 */
package com.quabevel.core.assistantai.core.azure;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.pro.user.api.UserClientService;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

import java.util.Map;

/**
 * Azure OpenAI speaks the chat-completions API under the deployment's path, with the key in the
 * api-key header and the API version as a query parameter.
 */
public class AzureOpenAILangchain4jClient extends AbstractLangChainClient<AzureOpenAIPreferences> {

    public AzureOpenAILangchain4jClient(final AzureOpenAIPreferences preferences, final ToolManager toolManager,
            final SmartContentRetriever contentRetriever, final UserClientService userClientService) {
        super(preferences, toolManager, contentRetriever, userClientService);
    }

    @Override
    protected StreamingChatModel chatModel() {
        // A new model is built from the current preferences on every call. The deployment is both
        // the path segment and the model name, and when there is no current user the user field is
        // null.
        return OpenAiStreamingChatModel.builder()
                .baseUrl(stripSlash(preferences.url()) + "/openai/deployments/" + preferences.deployment())
                .customHeaders(Map.of("api-key", preferences.apiKey()))
                .customQueryParams(Map.of("api-version", preferences.apiVersion()))
                .modelName(preferences.deployment())
                .user(currentUserId().orElse(null))
                .build();
    }

    @Override
    protected String modelName() {
        return preferences.deployment();
    }

    private static String stripSlash(final String url) {
        // Removes one trailing slash so the joined base URL has no double slash; for example
        // "host/" becomes "host" before "/openai/deployments/" is added. A second trailing slash
        // would stay.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
