/*
 * Builds the streaming chat model for Ollama. The preferences, tools, retriever and user service
 * go to AbstractLangChainClient. Each chatModel call looks up the model's capabilities through the
 * cache, which runs HTTP detection only on the first call for a given URL and model. Returned
 * thinking is switched on only when that set holds "thinking".
 */
package com.quabevel.core.assistantai.core.ollama;

import com.quabevel.core.assistantai.core.langchain.AbstractLangChainClient;
import com.quabevel.core.assistantai.core.model.tool.ToolManager;
import com.quabevel.core.assistantai.core.ollama.preference.OllamaPreferences;
import com.quabevel.core.assistantai.core.rag.SmartContentRetriever;
import com.quabevel.pro.user.api.UserClientService;

import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;

/**
 * Ollama through its OpenAI-compatible endpoint under /v1; the reasoning is asked for only from
 * models that can think.
 */
public class OllamaLangChain4jClient extends AbstractLangChainClient<OllamaPreferences> {

    /** Ollama needs no key, but the chat-completions client sends one. */
    private static final String UNUSED_API_KEY = "ollama";

    private final OllamaCapabilityDetector capabilityDetector;
    private final OllamaCapabilityCache capabilityCache;

    public OllamaLangChain4jClient(final OllamaPreferences preferences, final ToolManager toolManager,
            final SmartContentRetriever contentRetriever, final OllamaCapabilityDetector capabilityDetector,
            final OllamaCapabilityCache capabilityCache, final UserClientService userClientService) {
        super(preferences, toolManager, contentRetriever, userClientService);
        this.capabilityDetector = capabilityDetector;
        this.capabilityCache = capabilityCache;
    }

    @Override
    protected StreamingChatModel chatModel() {
        // If detection failed, the set is empty, so thinking stays off and the model is still used
        // for plain chat.
        final boolean thinking = capabilityCache.get(preferences.url(), preferences.model(),
                () -> capabilityDetector.detect(preferences.url(), preferences.model())).contains("thinking");
        return OpenAiStreamingChatModel.builder()
                .baseUrl(preferences.url() + "/v1")
                .apiKey(UNUSED_API_KEY)
                .modelName(preferences.model())
                .returnThinking(thinking)
                .build();
    }

    @Override
    protected String modelName() {
        // This is the same model name that is sent to the server.
        return preferences.model();
    }
}
