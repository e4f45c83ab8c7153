/*
 * Builds a Gemini streaming model from the current preferences each time the shared chat flow in
 * AbstractLangChainClient asks for one, and reports the configured model id for the answer's
 * metadata.
 */
package com.quabevel.core.assistantai.core.gemini;

import com.quabevel.core.assistantai.core.gemini.preference.GeminiPreferences;
import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.pro.user.api.UserClientService;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.googleai.GoogleAiGeminiStreamingChatModel;

/** Google AI Gemini at the configured URL. */
public class GeminiLangChain4jClient extends AbstractLangChainClient<GeminiPreferences> {

    /** The API version the Gemini URL setting leaves out. */
    private static final String API_VERSION_PATH = "/v1beta";

    public GeminiLangChain4jClient(final GeminiPreferences preferences, final ToolManager toolManager,
            final SmartContentRetriever contentRetriever, final UserClientService userClientService) {
        super(preferences, toolManager, contentRetriever, userClientService);
    }

    @Override
    protected StreamingChatModel chatModel() {
        // A new model is built on every call, so a changed URL, key or model applies to the next
        // chat. The URL setting is joined to /v1beta with no handling of slashes.
        return GoogleAiGeminiStreamingChatModel.builder()
                .baseUrl(preferences.apiUrl() + API_VERSION_PATH)
                .apiKey(preferences.apiKey())
                .modelName(preferences.model())
                .build();
    }

    @Override
    protected String modelName() {
        // The same id is passed to the builder, so the metadata names the model that answered.
        return preferences.model();
    }
}
