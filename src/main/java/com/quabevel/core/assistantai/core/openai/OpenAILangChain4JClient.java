/*
 * Builds an OpenAI streaming chat model from the preferences. The configured URL is used as the
 * base URL exactly as stored, with nothing appended. The model is sent with the configured API key
 * and model name, and the chat model is rebuilt on each chatModel call.
 */
package com.quabevel.core.assistantai.core.openai;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.openai.preference.OpenAIPreferences;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.pro.user.api.UserClientService;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

/** OpenAI chat completions at the configured URL; the current user goes along as the end-user id. */
public class OpenAILangChain4JClient extends AbstractLangChainClient<OpenAIPreferences> {

    public OpenAILangChain4JClient(final OpenAIPreferences preferences, final ToolManager toolManager,
            final SmartContentRetriever contentRetriever, final UserClientService userClientService) {
        super(preferences, toolManager, contentRetriever, userClientService);
    }

    @Override
    protected StreamingChatModel chatModel() {
        // The current user's id is read on every build, so each model carries the user of that
        // call. When there is no current user, the user field is null.
        return OpenAiStreamingChatModel.builder()
                .baseUrl(preferences.url())
                .apiKey(preferences.apiKey())
                .modelName(preferences.model())
                .user(currentUserId().orElse(null))
                .build();
    }

    @Override
    protected String modelName() {
        // This is the same model name that is sent to the API.
        return preferences.model();
    }
}
